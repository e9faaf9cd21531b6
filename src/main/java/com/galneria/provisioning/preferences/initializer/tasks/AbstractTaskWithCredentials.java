package com.galneria.provisioning.preferences.initializer.tasks;

/**
 * Keeps the user name and password handed in through setCredentials for the task to read.
 */
public abstract class AbstractTaskWithCredentials extends AbstractInitializationTask implements TaskWithCredentials {
  private String username;
  private String password;

  public void setCredentials(String username, String password) {
    this.username=username;
    this.password=password;
  }
  protected String getUsername() {
    return username;
  }
  protected String getPassword() {
    return password;
  }
}
