/*
 * Reports an OK status for the Bugzilla integration and does no other work, so the base class
 * always stores this status.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BugzillaTask extends AbstractInitializationTask {

  @Override
  protected IStatus internalExecute() throws CoreException {
    return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "initialized bugzilla integration");
  }

}
