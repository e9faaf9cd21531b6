/*
 * Opens the login and results dialogs without blocking, on the display thread, and works them
 * through Ui. The tests check what the login dialog still answers after OK has closed it, and how
 * the results tree turns a status and its exception into rows.
 */
package com.galneria.provisioning.preferences.initializer.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galneria.provisioning.preferences.initializer.Ui;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class DialogsTest {

	@Test
	void loginDialogKeepsWhatWasTyped() {
		// With nothing typed, the test expects both getters to return null after OK; with text
		// typed, it expects that text.
		LoginDialog untouched = Ui.sync(() -> login(null, null));
		assertNull(untouched.getUsername());
		assertNull(untouched.getPassword());
		LoginDialog typed = Ui.sync(() -> login("dev", "dev-pw"));
		assertEquals("dev", typed.getUsername());
		assertEquals("dev-pw", typed.getPassword());
	}

	@Test
	void resultsDialogExpandsAnExceptionToItsStackFrames() {
		Exception failure = new Exception("broken");
		String id = "com.galneria.provisioning.preferences.initializer";
		// A MultiStatus with one OK child and one ERROR child that carries an exception; the tree
		// shows the children as top-level rows.
		IStatus status = new MultiStatus(id, 0, new IStatus[] { new Status(IStatus.OK, id, "done"), new Status(IStatus.ERROR, id, "failed", failure) },
				"Summary", null);
		Ui.run(() -> {
			ResultsDialog dialog = new ResultsDialog(null, status);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Tree tree = Ui.widgets(dialog.getShell(), Tree.class).get(0);
			TreeItem[] rows = tree.getItems();
			assertEquals(List.of("done", "failed"), List.of(rows[0].getText(), rows[1].getText()));
			// The OK child has no exception, so it gets no child rows.
			assertEquals(0, rows[0].getItemCount());
			assertSame(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK), rows[1].getImage());
			Event expand = new Event();
			expand.item = rows[1];
			// The Expand event goes straight to the tree's listeners, and the trace rows are
			// checked only after it.
			tree.notifyListeners(SWT.Expand, expand);
			TreeItem[] trace = rows[1].getItems();
			// One row for the exception's toString, then one per stack frame: a trace of 12 frames
			// gives 13 rows.
			assertEquals(failure.getStackTrace().length + 1, trace.length);
			assertEquals("java.lang.Exception: broken", trace[0].getText());
			assertEquals(failure.getStackTrace()[0].toString(), trace[1].getText());
			dialog.close();
		});
	}

	/**
	 * Must run on the display thread, as it does inside Ui.sync; with blockOnOpen off, open
	 * returns at once so the test can type and press.
	 */
	private static LoginDialog login(String username, String password) {
		LoginDialog dialog = new LoginDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		assertEquals("Configuring System", shell.getText());
		if (username != null) {
			List<Text> fields = Ui.widgets(shell, Text.class);
			fields.get(0).setText(username);
			fields.get(1).setText(password);
		}
		Ui.press(shell, IDialogConstants.OK_LABEL);
		// OK has disposed the shell, yet the returned dialog is still asked for the typed values.
		assertTrue(shell.isDisposed());
		return dialog;
	}

}
