/*
 * Contract for a setup step whose execute returns a status that getResult later gives back.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public interface InitializationTask {
  public IStatus execute() throws CoreException;
  public IStatus getResult();
}
