package unnamed;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;

/**
 * An FTP stand-in on a temporary home folder, and the log pane that the program writes to.
 */
final class FtpFixture {

	final File home;
	final FtpServer server;
	final int port;

	FtpFixture() throws Exception {
		if (System.getProperty("settings.dir") == null)
			System.setProperty("settings.dir", Files.createTempDirectory("settings").toString());
		home = Files.createTempDirectory("ftp-home").toFile();
		server = FtpServerLauncher.start(home, 0, "user", "secret", null, null);
		port = FtpServerLauncher.boundPort(server);
		System.setProperty("retry.delay", "0");
		SiteRegistry.getInstance().logPane = new JTextPane();
	}

	File file(String path, int size) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	String url(String password) {
		return "ftp://user:" + password + "@127.0.0.1:" + port + "/";
	}

	/**
	 * The log pane's text, once the lines posted so far are in.
	 */
	static String log() throws Exception {
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text[0] = SiteRegistry.getInstance().logPane.getText();
			}
		});
		return text[0];
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	void stop() {
		server.stop();
	}
}
