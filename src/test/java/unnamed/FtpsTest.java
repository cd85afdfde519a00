package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JTextPane;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FTPS sites with the certificate stores of the settings folder, against the FTPS stand-in.
 */
public class FtpsTest {

	/** the server's key pair and the user's own, made with keytool (JKS, password changeit) */
	private static File serverStore, userStore;

	private File home, settings, settingsBefore;
	private FtpServer server;

	@BeforeClass
	public static void makeStores() throws Exception {
		File dir = Files.createTempDirectory("stores").toFile();
		serverStore = keytool(dir, "server", "CN=127.0.0.1");
		userStore = keytool(dir, "user", "CN=user");
	}

	private static File keytool(File dir, String alias, String name) throws Exception {
		File store = new File(dir, alias + ".jks");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", name, "-storetype", "JKS",
				"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		return store;
	}

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("ftps-home").toFile();
		new File(home, "inside").mkdir();
		Files.write(new File(home, "secret.txt").toPath(), new byte[9]);
		server = FtpServerLauncher.start(home, 0, "user", "secret", serverStore, "changeit");
		settings = Files.createTempDirectory("settings").toFile();
		settingsBefore = AppSettings.getInstance().directory;
		AppSettings.getInstance().directory = settings;
		SslTrustManagers.reset();
		SslTrustManagers.trustManagerUtil = null;
		System.setProperty("retry.delay", "0");
		SiteRegistry.getInstance().logPane = new JTextPane();
	}

	@After
	public void tearDown() {
		server.stop();
		SslTrustManagers.reset();
		AppSettings.getInstance().directory = settingsBefore;
	}

	/** The user's stores: the identity store, and as trust store the given store. */
	private void stores(File trusted) throws Exception {
		Files.copy(userStore.toPath(), new File(settings, "settings.keystore").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(trusted.toPath(), new File(settings, "settings.truststore").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private SessionTask connect() throws Exception {
		FtpFile site = FtpFile.fromUrl("ftps://user:secret@127.0.0.1:" + FtpServerLauncher.boundPort(server) + "/");
		((FtpSite) site.getSite()).maxRetries = 1;
		final SessionTask panel = new SessionTask(site);
		panel.connect();
		FtpFixture.waitFor(() -> panel.model.connectThread == null);
		return panel;
	}

	@Test
	public void trustedServerListsOverTls() throws Exception {
		stores(serverStore);
		final SessionTask panel = connect();
		FtpFixture.waitFor(() -> panel.entries.getSize() == 2);
		assertEquals("inside", panel.entries.items.get(0).getName());
		assertEquals("secret.txt", panel.entries.items.get(1).getName());
		String log = FtpFixture.log();
		assertTrue(log, log.contains("AUTH TLS") && log.contains("PROT P"));
	}

	@Test
	public void untrustedServerIsRefusedWithTheReasonInTheLog() throws Exception {
		stores(userStore);
		SessionTask panel = connect();
		String log = FtpFixture.log();
		assertTrue(log, log.contains("unable to find valid certification path"));
		assertEquals(0, panel.entries.getSize());
	}

	@Test
	public void missingStoresLoadNothingUntilBothFilesAreThere() throws Exception {
		assertNull(SslTrustManagers.getInstance());
		connect();
		assertTrue(FtpFixture.log().contains("No certificate stores in " + settings));
		Files.copy(serverStore.toPath(), new File(settings, "settings.truststore").toPath());
		assertNull(SslTrustManagers.getInstance());
		Files.copy(userStore.toPath(), new File(settings, "settings.keystore").toPath());
		assertNotNull(SslTrustManagers.getInstance().trustManagers[0]);
		assertNotNull(SslTrustManagers.getInstance().keyManagers[0]);
	}
}
