/*
 * Creates Maven settings in the .m2 folder under user.home from templates bundled in the plug-in,
 * but only when settings.xml does not exist yet. In that case settings.xml is always copied, and
 * settings-security.xml is copied only when it is absent. Both copies go through
 * copyInputStreamToFile. URL and IO problems are returned as ERROR status.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MavenSettingsTask extends AbstractInitializationTask {

  @Override
  protected IStatus internalExecute() throws CoreException {
    File mavenDir=new File(System.getProperty("user.home")+"/.m2");
    File settings=new File(mavenDir, "settings.xml");
    // An existing settings.xml makes the task skip everything, including settings-security.xml.
    if (settings.exists()) {
      return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "checked that you have maven settings");
    }
    try {
      // The result of mkdirs is not checked. If the directory cannot be made, the failure surfaces
      // as an IOException when settings.xml is opened for writing.
      mavenDir.mkdirs();
      URL templateUrl = FileLocator.find(new URL("platform:/plugin/com.galneria.provisioning.preferences.initializer/resources/templates/settings.xml"));
      copyInputStreamToFile(templateUrl.openStream(), settings);
      File security=new File(mavenDir, "settings-security.xml");
      // If this copy fails after settings.xml was written, the next run finds settings.xml and
      // skips both files.
      if (!security.exists()) {
        templateUrl=FileLocator.find(new URL("platform:/plugin/com.galneria.provisioning.preferences.initializer/resources/templates/settings-security.xml"));
        copyInputStreamToFile(templateUrl.openStream(), security);
      }
    } catch (MalformedURLException e) {
      return new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "failed to initialize the maven settings", e);
    } catch (IOException e) {
      return new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "failed to initialize the maven settings", e);
    }
    return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "intialized maven settings");    
  }
  private static void copyInputStreamToFile(InputStream stream, File file) throws IOException { 
    byte[] buffer=new byte[1024];
    int read=0;
    FileOutputStream out=null;

    try {
      out=new FileOutputStream(file);
      // read returns -1 at end of stream, and it returns 0 only for an empty buffer, so testing
      // for > 0 ends the loop correctly. For example, a 2500-byte template is written as 1024,
      // 1024 and 452 bytes.
      while ((read=stream.read(buffer))>0) {
        out.write(buffer, 0, read);
      }      
    } finally {
      // The input stream is closed here as well, so callers hand over its ownership.
      stream.close();
      // out is still null if the file could not be opened.
      if (out!=null) {
        out.close();
      }
    }
  }

}
