/*
 * Stores the build server's user name and password in Eclipse secure storage, under the Mylyn
 * repository node. The values come from getUsername and getPassword, inherited from
 * AbstractTaskWithCredentials. The entry is keyed by the server URL with its slashes encoded, so
 * the whole URL forms a single node name.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class InitializePasswordsTask extends AbstractTaskWithCredentials {

  @Override
  protected IStatus internalExecute() throws CoreException {
    ISecurePreferences prefs=SecurePreferencesFactory.getDefault();
    ISecurePreferences node=prefs.node("org.eclipse.mylyn.commons.repository");
    String buildNodeName=EncodingUtils.encodeSlashes("https://build.acme.example/build/");
    // Any existing node counts as configured and is left alone, even if it lacks one of the two
    // keys.
    if (node.nodeExists(buildNodeName)) {
      return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "credentials for Build integration were found"); 
    }
    ISecurePreferences build=node.node(buildNodeName);
    try {
      // Both values are stored with encryption turned on by the third argument. A StorageException
      // from either put becomes an ERROR status instead of propagating.
      build.put("org.eclipse.mylyn.tasklist.repositories.password", getPassword(), true);
      build.put("org.eclipse.mylyn.tasklist.repositories.user", getUsername(), true);
    } catch (StorageException e) {
      return new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "credentials for Build integration could not be initialized", e); 
    }
    return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "credentials for Build integration were initialized"); 
  }

}
