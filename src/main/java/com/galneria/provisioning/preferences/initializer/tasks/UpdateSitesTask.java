/*
 * Adds two p2 repository locations to the default provisioning UI's tracker, but only when no
 * repository is known yet. Otherwise it returns null, so getResult is null too.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

public class UpdateSitesTask extends AbstractInitializationTask {
  private static final String GALNERIA_ECLIPSE_MIRROR="https://build.acme.example/eclipse/juno/";
  private static final String GALNERIA_ECLIPSE_EXTRAS="https://build.acme.example/eclipse/extras/";
  @Override
  protected IStatus internalExecute() throws CoreException {
    ProvisioningUI prov=ProvisioningUI.getDefaultUI();
    ProvisioningSession session=prov.getSession();    
    RepositoryTracker tracker=prov.getRepositoryTracker();
    URI[] repositories=tracker.getKnownRepositories(session);
    // Any known repository, even an unrelated one, means the defaults are not added. A null array
    // counts as empty.
    if (repositories!=null && repositories.length!=0) {
      return null;
    }
    // Each location is parsed with the tracker's own locationFromString and added with an empty
    // nickname.
    tracker.addRepository(tracker.locationFromString(GALNERIA_ECLIPSE_MIRROR), "", session);
    tracker.addRepository(tracker.locationFromString(GALNERIA_ECLIPSE_EXTRAS), "", session);
    return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer","Configured default repository locations");
  }

}
