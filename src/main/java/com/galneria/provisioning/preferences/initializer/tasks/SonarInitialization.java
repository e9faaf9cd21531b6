/*
 * Registers a Sonar server URL in the instance-scope preferences of the org.sonar.ide.eclipse.core
 * plug-in and stores its credentials in secure storage. The server node sits under a servers node,
 * is named by the URL with slashes encoded, and is marked auth=true. In secure storage, under a
 * node of the same name, the user name is stored plain and the password encrypted. If the server
 * node already exists, execute returns CANCEL and changes nothing.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class SonarInitialization extends AbstractTaskWithCredentials {

  private static final String COVERAGE_GALNERIA_DE = "https://coverage.acme.example/sonar";
  static final String SONAR_PLUGIN_ID = "org.sonar.ide.eclipse.core";
  static final String PREF_SERVERS = "servers";

  public IStatus internalExecute() throws CoreException {
    // The already-configured case returns CANCEL, not OK.
    if(hasServer(COVERAGE_GALNERIA_DE)){
      return new Status(IStatus.CANCEL, "com.galneria.provisioning.preferences.initializer", "checked that the sonar server is configured");
    } else {
      addServer(COVERAGE_GALNERIA_DE);
      return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "configured the sonar server");
    }
  }

  /**
   * As a side effect this writes initialized=true into the servers node without flushing it. A
   * BackingStoreException is treated as not configured, so addServer then runs.
   */
  private boolean hasServer(String url) {
    String encodedUrl = EncodingUtils.encodeSlashes(url);
    IEclipsePreferences rootNode = InstanceScope.INSTANCE.getNode(SONAR_PLUGIN_ID);
    try {
      Preferences serversNode = rootNode.node(PREF_SERVERS);
      serversNode.put("initialized", "true");
      return serversNode.nodeExists(encodedUrl);
    } catch (BackingStoreException e) {
      return false;
    }
  }

  void addServer(String url) throws CoreException {
    String encodedUrl = EncodingUtils.encodeSlashes(url);
    IEclipsePreferences rootNode = InstanceScope.INSTANCE.getNode(SONAR_PLUGIN_ID);
    try {
      Preferences serversNode = rootNode.node(PREF_SERVERS);
      serversNode.put("initialized", "true");
      // node creates the child if it is missing. The flush below persists the servers node and its
      // descendants before any credentials are written.
      Preferences serverNode = serversNode.node(encodedUrl);
      serverNode.putBoolean("auth", true);
      serversNode.flush();
      // Secure storage uses a root-level servers node rather than the plug-in's node. A
      // CoreException from either call reaches the base class's execute, which turns it into the
      // task's status.
      setKeyForServerNode(url,"username",getUsername(), false);
      setKeyForServerNode(url,"password",getPassword(), true);
    } catch (BackingStoreException e) {
      throw new CoreException(new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "the sonar server could not be configured", e));
    }
  }

  /**
   * A storage error fails the task, as the credential was not stored.
   */
  private void setKeyForServerNode(String url, String key, String value, boolean encrypt) throws CoreException {
    try {
      ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node(PREF_SERVERS);
      ISecurePreferences serverNode = prefs.node(EncodingUtils.encodeSlashes(url));
      serverNode.put(key, value, encrypt);
    } catch (StorageException e) {
      throw new CoreException(new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "the sonar credentials could not be stored", e));
    }
  }

}
