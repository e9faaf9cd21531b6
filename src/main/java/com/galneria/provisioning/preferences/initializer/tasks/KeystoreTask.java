/*
 * Makes sure the JVM's cacerts trust store contains a certificate bundled in the plug-in. It finds
 * cacerts under java.home and loads the bundled X.509 certificate. It then compares that
 * certificate by signature bytes with every certificate in the store. If none matches, it adds the
 * certificate under a fixed alias and writes the store back. When that write fails with an
 * IOException on Windows, it falls back to a generated JScript that runs keytool elevated through
 * UAC. Any failure while importing also queues a warning dialog, and every exception ends as an
 * ERROR status.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class KeystoreTask extends AbstractInitializationTask {
  /**
   * The same password is used to read and to write the store, and it is also passed to keytool on
   * the fallback path.
   */
  private static final String KEYSTORE_PASSWORD = "changeit";
  /**
   * setCertificateEntry overwrites an existing trusted certificate entry that has this alias.
   */
  private static final String KEYSTORE_ALIAS = "*.acme.example";

  /**
   * Resolved once per instance from the java.home of the running JVM.
   */
  private File javaHome=new File(System.getProperty("java.home",""));

  @Override
  public IStatus internalExecute() throws CoreException {
    try {
      File storePath=trustStorePath();
      // A missing store is reported as ERROR before the certificate is even loaded.
      if (!storePath.isFile()) {
        return new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", 
                          "could not find a truststore at: \n" + storePath.getAbsolutePath());
      }
      X509Certificate galneriaCert=loadGalneriaCertificate();
      KeyStore ks=loadKeystore(storePath);
      // When the certificate is already present, nothing is written, so repeated runs do not
      // rewrite cacerts.
      if (findCertificateInKeystore(galneriaCert, ks)) {
        return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "checked that your truststore is still up to date");
      }
      try {
				return modifyKeystore(ks, storePath, galneriaCert);
			} catch (final Exception e) {
				// The dialog is posted asynchronously to the UI thread, so this method does not
				// have to run there. The exception is then rethrown and becomes the ERROR status
				// below.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell parent = Display.getDefault().getActiveShell();
						MessageDialog.openWarning(parent, "SSL Certificate import failed", "The Acme Infrastructure SSL certificate could not be imported into your JVM's trust store. Please note that accessing the Acme Infrastructure might fail due to SSL errors.");
						
					}
				});
				throw e;
			}
    } catch (Exception e) {
      return new Status(IStatus.ERROR, "com.galneria.provisioning.preferences.initializer", "failed to install the certifcate into your truststore", e);
    }
  }
  private File trustStorePath() {
    // The leading slash in the child path is still resolved under javaHome; for example, /opt/jre
    // gives /opt/jre/lib/security/cacerts.
    return new File(javaHome,"/lib/security/cacerts");  
  }
  private X509Certificate loadGalneriaCertificate() throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The certificate file ships inside this plug-in and is located through a platform:/plugin
    // URL.
    URL certificateUrl = FileLocator.find(new URL("platform:/plugin/com.galneria.provisioning.preferences.initializer/resources/-.galneria.de.crt"));
    InputStream in=certificateUrl.openStream();
    try {
      // The cast holds because the factory is X.509. The stream is closed in finally even when
      // parsing fails.
      return (X509Certificate) cf.generateCertificate(in);
    } finally {
      in.close();
    }    
  }
  private KeyStore loadKeystore(File storePath) throws Exception {
    // The store is read as JKS with the fixed password. A wrong password or another store format
    // makes load throw, which ends as an ERROR status.
    KeyStore ks=KeyStore.getInstance("JKS");
    FileInputStream inStore = new FileInputStream(storePath);
    try {
      ks.load(inStore, KEYSTORE_PASSWORD.toCharArray());
      return ks;
    } finally {
      inStore.close();
    }    
  }
  /**
   * Matches by signature bytes rather than by alias, so the certificate is found even if it is
   * stored under another alias. Entries whose certificate is not X.509, or is null, fail the
   * instanceof test and are skipped.
   */
  private boolean findCertificateInKeystore(X509Certificate cert, KeyStore ks) throws Exception {
    for(Enumeration <String> en=ks.aliases();en.hasMoreElements();) {
      Certificate certificate = ks.getCertificate(en.nextElement());
      if (certificate instanceof X509Certificate) {
        if (Arrays.equals(((X509Certificate)certificate).getSignature(),cert.getSignature())) {
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Tries the in-place write first. On Windows an IOException switches to the keytool fallback,
   * which returns WARNING because the script only launches keytool and its result is not checked
   * here. Any failure of the fallback is reported as a new IOException. Non-IO exceptions, and
   * IOExceptions on other systems, propagate unchanged.
   */
  private IStatus modifyKeystore(KeyStore ks, File storePath, Certificate cert) throws Exception {
    try {
      modifyKeystoreDirectly(ks, storePath, cert);
    } catch (IOException e) {
      if (System.getProperty("os.name","").contains("Windows")) {
        try {
          modifyKeystoreViaUAC(storePath, cert);
          return new Status(IStatus.WARNING, "com.galneria.provisioning.preferences.initializer", "launched keytool for importing the certificate via UAC. no status information available."); 
        } catch (Exception e1) {
          throw new IOException("Unable to modify "+storePath+" via keytool");
        }
      } else {
        throw e;
      }
    }
    return new Status(IStatus.OK, "com.galneria.provisioning.preferences.initializer", "installed the certificate into your java truststore"); 
  }
  private void modifyKeystoreDirectly(KeyStore ks, File storePath, Certificate cert) throws Exception {
    // Adds the certificate to the loaded store in memory, then rewrites the whole file. A missing
    // write permission shows up when the FileOutputStream is opened, as a FileNotFoundException,
    // which is an IOException.
    ks.setCertificateEntry(KEYSTORE_ALIAS, cert);
    FileOutputStream out=new FileOutputStream(storePath);
    try {
      ks.store(out, KEYSTORE_PASSWORD.toCharArray());
    } finally {
      out.close();
    }
  }
  private void modifyKeystoreViaUAC(File storePath, Certificate cert) throws Exception {
    // Uses the keytool.exe that sits beside the running JVM. If it is not executable, the method
    // stops before any temp file is created.
    File keyTool=new File(javaHome,"bin/keytool.exe");
    if (!keyTool.canExecute()) {
      throw new IOException("keytool not executable");
    }
    // Both temp files are only marked deleteOnExit in finally, so they outlive this method until
    // the JVM exits.
    File updateScript=File.createTempFile("eclipse-updateKeystore", ".js");
    File certFile=File.createTempFile("eclipse-acme",".crt");
    try {
      FileOutputStream certOut = new FileOutputStream(certFile);
      try {
        // The certificate is written in its binary DER encoding, which keytool -importcert
        // accepts.
        certOut.write(cert.getEncoded());
      } finally {
        certOut.close();
      }
      FileWriter scriptOut=new FileWriter(updateScript);
      try {
        scriptOut.write("var shell = new ActiveXObject(\"shell.application\");\n");
        // Builds one JScript line that calls ShellExecute with the runas verb to request elevation
        // and with window mode 0. The paths are double-quoted inside a single-quoted JS string,
        // which is why shellEscape escapes single quotes.
        scriptOut.write("shell.ShellExecute(\""+shellEscape(keyTool.getAbsolutePath())+"\", '"+
                        "-importcert -noprompt -trustcacerts -keystore \""+
                        shellEscape(storePath.getAbsolutePath())+"\" -file \""+
                        shellEscape(certFile.getAbsolutePath())+"\" -storepass \""+
                        KEYSTORE_PASSWORD       +"\" -alias \""+
                        KEYSTORE_ALIAS          +"\"',"+
                        "'', 'runas', 0);\n");
      } finally {
        scriptOut.close();
      }
      // cmd /C hands the .js path to the shell. No output is read, so the process streams are
      // closed at once. A non-zero exit code from cmd counts as failure.
      Process proc=Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", updateScript.getAbsolutePath()});
      proc.getInputStream().close();
      proc.getOutputStream().close();
      proc.getErrorStream().close();
      if (proc.waitFor()!=0) {
        throw new IOException("Error running keytool script");
      }
    } finally {
      updateScript.deleteOnExit();
      certFile.deleteOnExit();
    }        
  }
  
  /**
   * Forward slashes need no escaping inside the JS string; for example, C:\jre\a'b becomes
   * C:/jre/a\'b.
   */
  private static String shellEscape(String str) {
    // backslashes become forward slashes, single quotes are escaped for the JS string literal
    return str.replace("\\", "/").replace("'", "\\'");
  }
}
