/*
 * Extends the task contract with a way to set a user name and password.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

public interface TaskWithCredentials extends InitializationTask {

  void setCredentials(String username, String password);

}
