/*
 * Lets test code on a non-UI thread work SWT widgets by handing each step to the workbench display
 * with syncExec and waiting for it to finish. find and waitForShell locate a JFace window by the
 * object kept as its shell's data. widgets walks a composite's children depth-first, and press
 * fires a selection on the button found by its label. Only run, sync and waitForShell switch
 * threads themselves; the other members touch widgets directly and so belong inside run.
 */
package com.galneria.provisioning.preferences.initializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench's widgets from the test thread.
 */
public final class Ui {

	private Ui() {
	}

	public static void run(Runnable runnable) {
		display().syncExec(runnable);
	}

	public static <T> T sync(Supplier<T> supplier) {
		// The lambda cannot assign a local variable, so the reference carries the value out;
		// syncExec returns only after the supplier ran, so get sees it.
		AtomicReference<T> result = new AtomicReference<T>();
		run(() -> result.set(supplier.get()));
		return result.get();
	}

	/** The open shell of a JFace window of the given type, or null. */
	public static Shell find(Class<?> windowType) {
		for (Shell shell : display().getShells()) {
			// Returns the first shell from getShells whose data is an instance of the type.
			if (windowType.isInstance(shell.getData())) {
				return shell;
			}
		}
		return null;
	}

	public static Shell waitForShell(Class<?> windowType) throws InterruptedException {
		// Polls 300 times at 100 ms, up to 30 seconds, with each look done on the display thread.
		for (int i = 0; i < 300; i++) {
			Shell shell = sync(() -> find(windowType));
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + windowType.getSimpleName() + " opened");
	}

	/**
	 * Pre-order and depth-first, so list indexes follow getChildren order, which the tests rely on
	 * to tell the user-name field from the password field.
	 */
	public static <T extends Control> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	public static void press(Shell shell, String label) {
		for (Button button : widgets(shell, Button.class)) {
			// Disabled buttons are skipped; notifyListeners runs the selection handlers directly,
			// with no real click.
			if (button.getText().equals(label) && button.isEnabled()) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no enabled button " + label);
	}

	private static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

}
