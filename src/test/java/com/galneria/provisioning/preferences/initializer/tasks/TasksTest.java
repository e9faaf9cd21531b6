/*
 * Runs each initialization task directly, usually twice, to check that the first run does its work
 * and reports it, and that the next run finds that result and reports something else. The
 * workbench start has already run every task in this runtime, so each test first undoes or
 * redirects what that run left. It does this by deleting store entries, removing preference nodes,
 * or swapping java.home, user.home or user.name for the length of a call through withProperty.
 * Each test gets a fresh temp directory from JUnit.
 */
package com.galneria.provisioning.preferences.initializer.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.prefs.Preferences;

/**
 * Each task run as PreferenceInitializer runs it, after the workbench's start already ran it once.
 */
public class TasksTest {

	@TempDir
	File	temp;

	@Test
	void keystoreTaskImportsTheCertificateOnce() throws Exception {
		// Copies the runtime JDK's truststore without this alias into temp/lib/security, so a
		// java.home pointing at temp offers a truststore that lacks the certificate.
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
			store.load(in, "changeit".toCharArray());
		}
		store.deleteEntry("*.acme.example"); // imported by the start into the test runtime's JDK copy
		File storeFile = new File(temp, "lib/security/cacerts");
		storeFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(storeFile)) {
			store.store(out, "changeit".toCharArray());
		}
		// Only the constructor runs under the swapped java.home, while execute runs after the
		// property is restored, so these results hold only if the task fixes its truststore path
		// when it is built.
		assertEquals("installed the certificate into your java truststore", withProperty("java.home", temp, KeystoreTask::new).execute().getMessage());
		try (InputStream in = new FileInputStream(storeFile)) {
			store.load(in, "changeit".toCharArray());
		}
		assertTrue(store.isCertificateEntry("*.acme.example"));
		// The second run finds the certificate and reports a check instead of an install.
		assertEquals("checked that your truststore is still up to date", withProperty("java.home", temp, KeystoreTask::new).execute().getMessage());
		// A java.home with no truststore under it gives an ERROR status whose message starts with
		// the expected prefix.
		IStatus missing = withProperty("java.home", new File(temp, "none"), KeystoreTask::new).execute();
		assertEquals(IStatus.ERROR, missing.getSeverity());
		assertTrue(missing.getMessage().startsWith("could not find a truststore at: "));
	}

	@Test
	void mavenSettingsTaskWritesSettingsOnce() throws Exception {
		File settings = new File(temp, ".m2/settings.xml");
		File security = new File(temp, ".m2/settings-security.xml");
		// Unlike the keystore test, execute itself runs under the swapped user.home.
		assertEquals("intialized maven settings", withProperty("user.home", temp, () -> new MavenSettingsTask().execute()).getMessage());
		assertTrue(Files.readString(settings.toPath()).contains("<settings "));
		assertTrue(Files.readString(security.toPath()).contains("<settingsSecurity>"));
		security.delete();
		// With settings.xml present, the deleted security file is not written again, so the
		// existence of settings.xml alone decides whether anything is written.
		assertEquals("checked that you have maven settings", withProperty("user.home", temp, () -> new MavenSettingsTask().execute()).getMessage());
		assertFalse(security.exists());
		settings.delete();
		Files.writeString(security.toPath(), "kept");
		// Without settings.xml the settings are written again, but an existing security file keeps
		// its content.
		assertEquals("intialized maven settings", withProperty("user.home", temp, () -> new MavenSettingsTask().execute()).getMessage());
		assertEquals("kept", Files.readString(security.toPath()));
	}

	@Test
	void hudsonTaskWritesTheBuildServerOnce() throws Exception {
		// The model file sits in the state location of the builds UI bundle; delete must succeed,
		// which proves the start wrote it.
		File model = new File(Platform.getStateLocation(Platform.getBundle("org.eclipse.mylyn.builds.ui")).toFile(), "builds.xmi");
		assertTrue(model.delete()); // written by the start
		// A user name holding &, < and " checks XML escaping: a&b<"c must appear as
		// a&amp;b&lt;&quot;c.
		IStatus status = withProperty("user.name", "a&b<\"c", () -> new HudsonTask().execute());
		assertEquals("Configured the Build integration", status.getMessage());
		String xml = Files.readString(model.toPath());
		assertTrue(xml.contains("<servers url=\"https://build.acme.example/build\" name=\"Acme Build\""));
		assertTrue(xml.contains("key=\"org.eclipse.mylyn.repositories.username\" value=\"a&amp;b&lt;&quot;c\""));
		assertEquals("Mylyn Builds were already configured", new HudsonTask().execute().getMessage());
		// The second run leaves the file unchanged, byte for byte.
		assertEquals(xml, Files.readString(model.toPath()));
	}

	@Test
	void sonarInitializationAddsTheServerOnce() throws Exception {
		// The server URL becomes a single node name, since '/' would otherwise split it into
		// nested nodes.
		String server = EncodingUtils.encodeSlashes("https://coverage.acme.example/sonar");
		Preferences servers = InstanceScope.INSTANCE.getNode("org.sonar.ide.eclipse.core").node("servers");
		// node creates the child when it is absent, so this removal works whether or not the start
		// left it behind.
		servers.node(server).removeNode(); // added by the first start
		SonarInitialization task = new SonarInitialization();
		task.setCredentials("sonar-user", "sonar-pw");
		assertEquals("configured the sonar server", task.execute().getMessage());
		// The instance preferences record that the server needs auth, while the user name and
		// encrypted password go into the secure storage node of the same name.
		assertTrue(servers.node(server).getBoolean("auth", false));
		ISecurePreferences credentials = SecurePreferencesFactory.getDefault().node("servers").node(server);
		assertEquals("sonar-user", credentials.get("username", null));
		assertEquals("sonar-pw", credentials.get("password", null));
		assertTrue(credentials.isEncrypted("password"));
		IStatus again = task.execute();
		// On the second run the severity is CANCEL, not OK.
		assertEquals(IStatus.CANCEL, again.getSeverity());
		assertEquals("checked that the sonar server is configured", again.getMessage());
	}

	@Test
	void initializePasswordsTaskStoresTheCredentialsOnce() throws Exception {
		ISecurePreferences repositories = SecurePreferencesFactory.getDefault().node("org.eclipse.mylyn.commons.repository");
		String build = EncodingUtils.encodeSlashes("https://build.acme.example/build/");
		repositories.node(build).removeNode(); // stored by the first start
		InitializePasswordsTask task = new InitializePasswordsTask();
		task.setCredentials("mylyn-user", "mylyn-pw");
		assertEquals("credentials for Build integration were initialized", task.execute().getMessage());
		// New credentials given to the same task do not replace the stored ones, as the later
		// reads show.
		task.setCredentials("other-user", "other-pw");
		assertEquals("credentials for Build integration were found", task.execute().getMessage());
		assertEquals("mylyn-user", repositories.node(build).get("org.eclipse.mylyn.tasklist.repositories.user", null));
		assertEquals("mylyn-pw", repositories.node(build).get("org.eclipse.mylyn.tasklist.repositories.password", null));
	}

	@Test
	void updateSitesTaskAddsTheSitesOnlyWhenNoneAreKnown() throws Exception {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		RepositoryTracker tracker = ui.getRepositoryTracker();
		// Clears every repository p2 knows, so the task sees none.
		tracker.removeRepositories(tracker.getKnownRepositories(ui.getSession()), ui.getSession());
		assertEquals("Configured default repository locations", new UpdateSitesTask().execute().getMessage());
		assertEquals(Set.of(URI.create("https://build.acme.example/eclipse/juno/"), URI.create("https://build.acme.example/eclipse/extras/")),
				Set.of(tracker.getKnownRepositories(ui.getSession())));
		// Once sites are known, the task returns no status at all, which the fifth startup test
		// counts on.
		assertNull(new UpdateSitesTask().execute());
	}

	@Test
	void workspaceMechanicsTaskDoublesTheBackslashesOfTheHomeFolder() throws Exception {
		// Each backslash of the home path is doubled inside the stored string: C:\Users\me is
		// stored as C:\\Users\\me.
		assertEquals("configured Workspace Mechanics", withProperty("user.home", "C:\\Users\\me", () -> new WorkspaceMechanicsTask().execute()).getMessage());
		// The value is written to the default scope, not the instance scope.
		assertEquals("[\"C:\\\\Users\\\\me/.eclipse/mechanic\", \"https://build.acme.example/mechanic/prefs.json\"]",
				DefaultScope.INSTANCE.getNode("com.google.eclipse.mechanic").get("mechanicSourceDirectories", null));
	}

	/**
	 * Sets the property only for the length of the call and restores the old value in finally,
	 * even when the call throws; value.toString lets a File or a String be passed.
	 */
	private static <T> T withProperty(String key, Object value, Callable<T> call) throws Exception {
		String old = System.getProperty(key);
		System.setProperty(key, value.toString());
		try {
			return call.call();
		} finally {
			System.setProperty(key, old);
		}
	}

}
