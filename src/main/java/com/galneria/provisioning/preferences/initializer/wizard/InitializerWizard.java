/*
 * Asks for the user's credentials on one password page, then passes them to each pending task in
 * list order and runs that task. Only after every task has run are the username and the encrypted
 * password written to the secure-preferences store and flushed. A task or storage failure makes
 * finish return false.
 */
package com.galneria.provisioning.preferences.initializer.wizard;

import com.galneria.provisioning.preferences.initializer.tasks.TaskWithCredentials;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.wizard.Wizard;

public class InitializerWizard extends Wizard {

	private PasswordWizardPage passwordPage;
	private List<TaskWithCredentials> remainingTasks;

	public InitializerWizard(List<TaskWithCredentials> remainingTasks) {
		this.remainingTasks = remainingTasks;

	}

	@Override
	public void addPages() {
		// The page is kept in a field so that performFinish can read the username and password the
		// user entered.
		passwordPage = new PasswordWizardPage();
		addPage(passwordPage);
	}

	@Override
	public boolean performFinish() {
		try {
			// A task that throws stops the loop, so the later tasks do not run and no credentials
			// are saved.
			for (TaskWithCredentials task : remainingTasks) {
				task.setCredentials(passwordPage.getUsername(), passwordPage.getPassword());
				task.execute();
			}
			ISecurePreferences node = SecurePreferencesFactory.getDefault().node(
					"com.galneria.provisioning.preferences.initializer");
			node.put("username", passwordPage.getUsername(), false);
			// The username is stored unencrypted; only the password is encrypted.
			node.put("password", passwordPage.getPassword(), true /* encrypt */);
			node.flush();
			return true;
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// A failed task or save keeps the wizard open.
		return false;
	}

}
