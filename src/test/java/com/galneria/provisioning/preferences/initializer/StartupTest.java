/*
 * Drives the plugin's startup end to end inside a running workbench, with tests that must run in
 * the given order because each one builds on the state the one before leaves behind. The first
 * test reads the platform log written by the workbench's own start. The second answers the
 * first-start wizard on the display thread and checks what lands in the default secure storage.
 * The later tests call PreferenceInitializer.earlyStartup again after reshaping that storage. The
 * account node under PLUGIN_ID, the build credentials node and the repositories p2 remembers are
 * shared between tests, so running one test alone or reordering them changes what it sees.
 */
package com.galneria.provisioning.preferences.initializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galneria.provisioning.preferences.initializer.dialogs.ResultsDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The workbench's own start, then later starts run through PreferenceInitializer.earlyStartup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartupTest {

	/**
	 * Used both as the secure-storage node that holds the account and as the plugin field of the
	 * log subentries counted in the first test.
	 */
	static final String	PLUGIN_ID	= "com.galneria.provisioning.preferences.initializer";

	@Test
	@Order(1)
	void startLogsTheDefaultTasks() throws Exception {
		// The start runs on its own, so the log is polled up to 600 times at 100 ms, about a
		// minute; a log file that does not exist yet reads as empty.
		File log = Platform.getLogFileLocation().toFile();
		String text = "";
		for (int i = 0; i < 600 && !text.contains("!MESSAGE Setting EXAMPLECORP preferences"); i++) {
			Thread.sleep(100);
			text = log.exists() ? Files.readString(log.toPath()) : "";
		}
		// If the message never appeared, indexOf gives -1 and substring throws, failing the test;
		// otherwise the text is cut at the next top-level entry so only this one entry and its
		// subentries are checked.
		String entry = text.substring(text.indexOf("!MESSAGE Setting EXAMPLECORP preferences")).split("\n!ENTRY")[0];
		// The first message is the entry's own and the rest are its subentries' messages in task
		// order; substring(9) drops the nine characters of "!MESSAGE ".
		assertEquals(List.of("Setting EXAMPLECORP preferences", "Configured default repository locations", "configured Workspace Mechanics",
				"installed the certificate into your java truststore", "initialized bugzilla integration", "intialized maven settings",
				"Configured the Build integration"), entry.lines().filter(l -> l.startsWith("!MESSAGE ")).map(l -> l.substring(9)).toList());
		// Six subentries carry this plugin id with severity 0 and code 0; the parent's "!ENTRY"
		// line is not counted, which leaves 7 messages but 6 matches.
		assertEquals(6, entry.lines().filter(l -> l.startsWith("!SUBENTRY 1 " + PLUGIN_ID + " 0 0 ")).count());
	}

	@Test
	@Order(2)
	void firstStartWizardStoresTheAccountAndShowsTheSummary() throws Exception {
		// The workbench start opened the wizard; waitForShell gives it up to 30 seconds to appear.
		Shell wizard = Ui.waitForShell(WizardDialog.class);
		// Widgets may be touched only on the display thread, so reading, typing and pressing all
		// go inside Ui.run.
		Ui.run(() -> {
			assertTrue(Ui.widgets(wizard, Label.class).stream().anyMatch(l -> l.getText().equals("Example Provisioning Agent")));
			WizardDialog dialog = (WizardDialog) wizard.getData();
			// The current page is expected to carry an image of its own rather than fall back to
			// the wizard's default one.
			assertNotSame(dialog.getCurrentPage().getWizard().getDefaultPageImage(), dialog.getCurrentPage().getImage());
			List<Text> fields = Ui.widgets(wizard, Text.class);
			// Fields come in widget-tree order: index 0 is the user name, prefilled from the
			// user.name property, and index 1 is the password.
			assertEquals(System.getProperty("user.name"), fields.get(0).getText());
			fields.get(1).setText("first-pw");
			Ui.press(wizard, IDialogConstants.FINISH_LABEL);
		});
		ISecurePreferences account = SecurePreferencesFactory.getDefault().node(PLUGIN_ID);
		assertEquals(System.getProperty("user.name"), account.get("username", null));
		// The user name is stored unencrypted while the password is encrypted, and the same
		// password also reaches the build credentials node.
		assertFalse(account.isEncrypted("username"));
		assertEquals("first-pw", account.get("password", null));
		assertTrue(account.isEncrypted("password"));
		assertEquals("first-pw", buildCredentials().get("org.eclipse.mylyn.tasklist.repositories.password", null));
		Shell summary = Ui.waitForShell(ResultsDialog.class);
		Ui.run(() -> {
			assertEquals("Summary", summary.getText());
			TreeItem[] rows = Ui.widgets(summary, Tree.class).get(0).getItems();
			// Eight rows: the two credential tasks, at indexes 6 and 7, come after the six rows
			// that precede them.
			assertEquals(8, rows.length);
			assertEquals("configured the sonar server", rows[6].getText());
			assertEquals("credentials for Build integration were initialized", rows[7].getText());
			for (TreeItem row : rows) {
				assertNotNull(row.getImage());
			}
			Ui.press(summary, IDialogConstants.OK_LABEL);
			// Pressing OK closes the dialog within this same display-thread call.
			assertTrue(summary.isDisposed());
		});
	}

	@Test
	@Order(3)
	void laterStartRunsTheCredentialTasksWithTheStoredAccount() throws Exception {
		// The account is written straight into storage, and the build credentials are removed so
		// the later checks prove they were rewritten from the stored account.
		ISecurePreferences account = SecurePreferencesFactory.getDefault().node(PLUGIN_ID);
		account.put("username", "stored-user", false);
		account.put("password", "stored-pw", true);
		buildCredentials().removeNode();
		new PreferenceInitializer().earlyStartup();
		Ui.run(() -> {
		}); // the display has run what the start queued
		// Because an account is stored, the start is expected to open no wizard at all.
		assertNull(Ui.sync(() -> Ui.find(WizardDialog.class)));
		assertEquals("stored-user", buildCredentials().get("org.eclipse.mylyn.tasklist.repositories.user", null));
		assertEquals("stored-pw", buildCredentials().get("org.eclipse.mylyn.tasklist.repositories.password", null));
	}

	@Test
	@Order(4)
	void cancelledWizardStoresNothingAndShowsNoSummary() throws Exception {
		// Removing the account node makes the next start treat the account as missing, so the
		// wizard comes up again.
		SecurePreferencesFactory.getDefault().node(PLUGIN_ID).removeNode();
		new PreferenceInitializer().earlyStartup();
		Shell wizard = Ui.waitForShell(WizardDialog.class);
		Ui.run(() -> {
			Ui.widgets(wizard, Text.class).get(1).setText("cancelled-pw");
			Ui.press(wizard, IDialogConstants.CANCEL_LABEL);
		});
		// This empty run returns only after the display thread has worked through what it had
		// queued before, so a summary would already be open by the check below.
		Ui.run(() -> {
		});
		// After cancelling, no summary opens and no user name is stored.
		assertNull(Ui.sync(() -> Ui.find(ResultsDialog.class)));
		assertNull(SecurePreferencesFactory.getDefault().node(PLUGIN_ID).get("username", null));
	}

	@Test
	@Order(5)
	void summaryLeavesOutATaskWithoutStatus() throws Exception {
		// p2 knows the update sites by now, so UpdateSitesTask returns no status; the cancelled
		// wizard comes again.
		new PreferenceInitializer().earlyStartup();
		Shell wizard = Ui.waitForShell(WizardDialog.class);
		Ui.run(() -> {
			Ui.widgets(wizard, Text.class).get(1).setText("second-pw");
			Ui.press(wizard, IDialogConstants.FINISH_LABEL);
		});
		Shell summary = Ui.waitForShell(ResultsDialog.class);
		Ui.run(() -> {
			// Seven rows, one fewer than after the first wizard.
			assertEquals(7, Ui.widgets(summary, Tree.class).get(0).getItemCount());
			Ui.press(summary, IDialogConstants.OK_LABEL);
		});
	}

	/**
	 * The build URL is a single child node under the repository node; encodeSlashes is needed
	 * because '/' separates node paths.
	 */
	private static ISecurePreferences buildCredentials() {
		return SecurePreferencesFactory.getDefault().node("org.eclipse.mylyn.commons.repository")
				.node(EncodingUtils.encodeSlashes("https://build.acme.example/build/"));
	}

}
