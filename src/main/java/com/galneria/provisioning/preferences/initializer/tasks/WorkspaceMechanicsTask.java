/*
 * Sets the Workspace Mechanic source directories, in the default scope, to a JSON array holding a
 * folder under the user's home and a remote prefs file.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

public class WorkspaceMechanicsTask extends
		AbstractInitializationTask {
	@Override
	public IStatus internalExecute() throws CoreException {
		Preferences node=DefaultScope.INSTANCE.getNode("com.google.eclipse.mechanic");
		String userHome=System.getProperty("user.home");
		// Backslashes are doubled because the path goes inside a JSON string; for example,
		// C:\Users\me becomes C:\\Users\\me.
		userHome=userHome.replace("\\", "\\\\");
		node.put("mechanicSourceDirectories","[\""+userHome+"/.eclipse/mechanic\", \"https://build.acme.example/mechanic/prefs.json\"]");
		return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer","configured Workspace Mechanics");
	}
}
