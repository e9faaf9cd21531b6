package com.galneria.provisioning.preferences.initializer;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.galneria.provisioning.preferences.initializer.dialogs.DialogsTest;
import com.galneria.provisioning.preferences.initializer.tasks.TasksTest;

import java.io.PrintWriter;

import org.eclipse.ui.IStartup;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Contributed to org.eclipse.ui.startup by the test fragment: once the workbench is up, runs the
 * tests on a thread of their own, prints "N passed, N failed" and ends the process.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		new Thread(TestRunner::run, "tests").start();
	}

	private static void run() {
		// Inside OSGi the engine is handed in, since ServiceLoader does not see it.
		LauncherConfig config = LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build();
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		LauncherFactory.create(config).execute(LauncherDiscoveryRequestBuilder.request().selectors(
				selectClass(StartupTest.class), selectClass(TasksTest.class), selectClass(DialogsTest.class)).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		PrintWriter out = new PrintWriter(System.out);
		summary.printFailuresTo(out, 25);
		out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTotalFailureCount() + " failed");
		out.flush();
		System.exit(summary.getTotalFailureCount() == 0 ? 0 : 1);
	}

}
