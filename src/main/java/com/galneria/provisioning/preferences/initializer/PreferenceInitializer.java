/*
 * Runs a fixed list of preference-setup tasks when the workbench starts, then handles the tasks
 * that need credentials in one of two ways. If a username is stored in the default
 * secure-preferences store, those tasks run with the stored credentials; if not, a wizard is
 * opened over them on the UI thread. Each task's execute() status is collected into one
 * MultiStatus, which is written to the plug-in log at the end of earlyStartup. allTasks joins both
 * lists so the wizard's OK path can gather every task's getResult() into a summary dialog.
 */
package com.galneria.provisioning.preferences.initializer;

import com.galneria.provisioning.preferences.initializer.dialogs.ResultsDialog;
import com.galneria.provisioning.preferences.initializer.tasks.BugzillaTask;
import com.galneria.provisioning.preferences.initializer.tasks.HudsonTask;
import com.galneria.provisioning.preferences.initializer.tasks.InitializationTask;
import com.galneria.provisioning.preferences.initializer.tasks.InitializePasswordsTask;
import com.galneria.provisioning.preferences.initializer.tasks.KeystoreTask;
import com.galneria.provisioning.preferences.initializer.tasks.MavenSettingsTask;
import com.galneria.provisioning.preferences.initializer.tasks.SonarInitialization;
import com.galneria.provisioning.preferences.initializer.tasks.TaskWithCredentials;
import com.galneria.provisioning.preferences.initializer.tasks.UpdateSitesTask;
import com.galneria.provisioning.preferences.initializer.tasks.WorkspaceMechanicsTask;
import com.galneria.provisioning.preferences.initializer.wizard.InitializerWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class PreferenceInitializer implements IStartup
{

	private static final String			COVERAGE_GALNERIA_DE	= "https://coverage.examplecorp.example/sonar";
	private static final String			COVERAGE_NODE_NAME		= EncodingUtils.encodeSlashes(COVERAGE_GALNERIA_DE);

	/**
	 * Tasks run on every start, in the order the constructor adds them, whatever the secure store
	 * holds.
	 */
	private List<InitializationTask>	defaultTasks			= new ArrayList<InitializationTask>();
	/**
	 * Tasks that need setCredentials before execute; they are run here only when a username is
	 * already stored, and are otherwise handed to the wizard.
	 */
	private List<TaskWithCredentials>	passwordTasks;
	private List<InitializationTask>	allTasks;

	/**
	 * The order of the add calls is the order of execution, and allTasks keeps the default tasks
	 * ahead of the credential tasks.
	 */
	public PreferenceInitializer()
		{
			defaultTasks.add(new UpdateSitesTask());
			defaultTasks.add(new WorkspaceMechanicsTask());
			defaultTasks.add(new KeystoreTask());
			defaultTasks.add(new BugzillaTask());
			defaultTasks.add(new MavenSettingsTask());
			defaultTasks.add(new HudsonTask());
			// requires credentials!
			passwordTasks = new ArrayList<TaskWithCredentials>();
			passwordTasks.add(new SonarInitialization());
			passwordTasks.add(new InitializePasswordsTask());

			// at the end, calculate (redundant) both lists
			allTasks = new ArrayList<InitializationTask>();
			allTasks.addAll(defaultTasks);
			allTasks.addAll(passwordTasks);
		}

	/**
	 * The workbench calls this off the UI thread, which is why the wizard has to be posted with
	 * asyncExec rather than opened directly.
	 */
	public void earlyStartup()
		{
			MultiStatus status = new MultiStatus("com.galneria.provisioning.preferences.initializer", 0, "Setting EXAMPLECORP preferences", null);

			// execute regular tasks first
			for (InitializationTask task : defaultTasks)
			{
				executeTask(task, status);
			}
			// check if this is the first time we run
			if (hasBeenRun())
			{
				// execute password tasks as well
				// set credentials in those tasks that need them !!
				String[] credentials = getCredentials();
				// Every credential task gets the same pair, and setCredentials must come before
				// executeTask because execute reads it.
				for (TaskWithCredentials task : passwordTasks)
				{
					// If reading the store failed, one or both entries are still null here and are
					// passed on as null.
					task.setCredentials(credentials[0], credentials[1]);
					executeTask(task, status);
				}
			} else
			{
				// if this is first start, wizard comes up
				showFirstStartWizard();
			}

			// This runs before the posted wizard does, so statuses from tasks the wizard runs
			// never reach this log entry and appear only in the results dialog.
			Activator.getDefault().getLog().log(status);
		}

	/**
	 * A null status is dropped. A CoreException becomes an ERROR status that carries the
	 * exception, so the loop goes on with the next task. Any other exception is not caught and
	 * leaves this method.
	 */
	private void executeTask(InitializationTask task, MultiStatus status)
		{
			try
			{
				IStatus taskStatus = task.execute();
				if (taskStatus != null)
				{
					status.add(taskStatus);
				}
			} catch (CoreException e)
			{
				status.add(new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", e.getMessage(), e));
			}
		}

	private void showFirstStartWizard()
		{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					InitializerWizard wizard = new InitializerWizard(passwordTasks);
					WizardDialog wizardDialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
					wizardDialog.setBlockOnOpen(true);
					// With setBlockOnOpen(true), open returns only once the dialog closes, so the
					// result code below reflects the user's choice.
					int result = wizardDialog.open();
					if (result == WizardDialog.OK)
					{
						// user clicked OK, so let's look at what was done
						List<IStatus> results = new ArrayList<IStatus>();
						// This covers the default tasks already run at startup as well as the
						// credential tasks run by the wizard. As in the startup loop, a null status
						// is dropped.
						for (InitializationTask task : allTasks)
						{
							if (task.getResult() != null)
								results.add(task.getResult());
						}
						// The collected statuses become the children of a new MultiStatus, and
						// ResultsDialog shows those children as the top-level rows of its tree.
						ResultsDialog resultsDialog = new ResultsDialog(Display.getCurrent().getActiveShell(), new MultiStatus(
								"com.galneria.provisioning.preferences.initializer", 0, results.toArray(new IStatus[results.size()]), "Summary", null));
						resultsDialog.open();
					}
				}
			});
		}

	/**
	 * Returns true exactly when a username entry exists in the plug-in's secure node. A
	 * StorageException is logged and counts as false, which leads to the wizard.
	 */
	private boolean hasBeenRun()
		{
			ISecurePreferences node = SecurePreferencesFactory.getDefault().node("com.galneria.provisioning.preferences.initializer");
			try
			{
				String username = node.get("username", null);
				if (username == null)
					return false;
				return true;
			} catch (StorageException e)
			{
				IStatus result = new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", e.getMessage(), e);
				Activator.getDefault().getLog().log(result);
				return false;
			}
		}

	/**
	 * Index 0 holds the username, falling back to the user.name system property, and index 1 holds
	 * the password, falling back to a fixed default. Both fallbacks apply when the key is absent,
	 * not when the read fails.
	 */
	private String[] getCredentials()
		{
			ISecurePreferences node = SecurePreferencesFactory.getDefault().node("com.galneria.provisioning.preferences.initializer");
			String[] credentials = new String[2];
			try
			{
				credentials[0] = node.get("username", System.getProperty("user.name"));
				credentials[1] = node.get("password", "secret");
			} catch (StorageException e)
			{
				IStatus result = new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", e.getMessage(), e);
				Activator.getDefault().getLog().log(result);
			}
			return credentials;
		}

}
