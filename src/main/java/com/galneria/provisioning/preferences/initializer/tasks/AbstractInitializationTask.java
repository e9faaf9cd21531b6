/*
 * Runs a subclass's work through execute, turning a thrown CoreException into that exception's
 * status, so callers always get a status back; the status is kept for getResult.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractInitializationTask implements InitializationTask {
  private IStatus result;
  public final IStatus execute() throws CoreException {
    try {
      result=internalExecute();
    } catch (CoreException e) {
      result=e.getStatus();
    }
    return result;
  }
  protected abstract IStatus internalExecute() throws CoreException;
  /**
   * Returns null until execute has run once.
   */
  public IStatus getResult() {
    return result;
  }
}
