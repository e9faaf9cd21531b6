/*
 * Writes a Mylyn Builds model file named builds.xmi into the state location of the
 * org.eclipse.mylyn.builds.ui bundle. The file declares one build server and uses the current OS
 * user name as its user. If the file already exists it is left untouched and only OK is reported,
 * so running the task again changes nothing. If the file cannot be created, the failure is
 * returned as an ERROR status rather than thrown.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class HudsonTask extends AbstractInitializationTask {

  @Override
  protected IStatus internalExecute() throws CoreException {
    Bundle bundle=Platform.getBundle("org.eclipse.mylyn.builds.ui");
    File dataFile=new File(Platform.getStateLocation(bundle).toFile(),"builds.xmi");
    // Any existing model is never overwritten, whether it was written here or by the user.
    if (dataFile.exists()) {
      return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "Mylyn Builds were already configured");
    }
    PrintStream out=null;
    try {
      // Creating the PrintStream opens and truncates the file, and FileNotFoundException is the
      // only checked exception caught here.
      out=new PrintStream(dataFile);
      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<builds:BuildModel xmi:version=\"2.00\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:builds=\"http://eclipse.org/mylyn/models/build\">");
      out.println("<servers url=\"https://build.acme.example/build\" name=\"Acme Build\" refreshDate=\"2011-08-12T11:48:58.016+0200\" connectorKind=\"org.eclipse.mylyn.hudson\">");
      out.println("    <attributes key=\"id\" value=\"https://build.acme.example/build/\"/>");
      out.println("    <attributes key=\"url\" value=\"https://build.acme.example/build/\"/>");
      out.println("    <attributes key=\"label\" value=\"Acme Build\"/>");
      out.println("    <attributes key=\"org.eclipse.mylyn.tasklist.repositories.enabled\" value=\"true\"/>");
      out.print  ("    <attributes key=\"org.eclipse.mylyn.repositories.username\" value=\"");
      // The user name is escaped because it sits inside a double-quoted attribute. If user.name is
      // unset, escapeXml returns null and print writes the text null.
      out.print(escapeXml(System.getProperty("user.name")));
      out.println("\"/>");
      out.println("  </servers>");
      out.println("</builds:BuildModel>");
    } catch (FileNotFoundException e) {
      return new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "failed to configure the Build integration", e);
    } finally {
      // out is still null when the PrintStream constructor threw.
      if (out!=null) {
        out.close();
      }
    }
    return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "Configured the Build integration");
  }

  // escapes a value for use inside a double-quoted XML attribute
  private static String escapeXml(String value) {
    // A null input is returned as null. For example, a"b<c becomes a&quot;b&lt;c.
    if (value==null) {
      return null;
    }
    // & must be replaced first, otherwise the & of entities added later would be escaped again,
    // e.g. < would end up as &amp;lt;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
