package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The remote panel connects to the FTP stand-in and lists the folder; a refused login
 * is retried up to the site's maximum.
 */
public class StartAndBrowseTest {

	private FtpFixture ftp;

	@Before
	public void setUp() throws Exception {
		ftp = new FtpFixture();
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	@Test
	public void connectListsFoldersFirstSortedByName() throws Exception {
		ftp.file("zeta/inner.txt", 1);
		ftp.file("alpha/inner.txt", 1);
		ftp.file("b.txt", 300);
		ftp.file("a.txt", 20);
		ftp.file("c.bin", 4000);
		final SessionTask panel = new SessionTask(FtpFile.fromUrl(ftp.url("secret")));
		panel.connect();
		FtpFixture.waitFor(() -> panel.entries.getSize() == 5);
		List<String> names = new ArrayList<String>();
		for (FileEntry e : panel.entries.items)
			names.add(e.getName() + (e.isDirectory() ? "/" : ":" + e.getSize()));
		assertEquals("[alpha/, zeta/, a.txt:20, b.txt:300, c.bin:4000]", names.toString());
		assertTrue(panel.entries.items.get(2).getModifiedDate() != null);
		assertTrue(FtpFixture.log().contains("Connected to 127.0.0.1"));
	}

	@Test
	public void refusedLoginRetriesUpToTheSiteMaximum() throws Exception {
		FtpFile site = FtpFile.fromUrl(ftp.url("wrong"));
		((FtpSite) site.getSite()).maxRetries = 3;
		final SessionTask panel = new SessionTask(site);
		panel.connect();
		FtpFixture.waitFor(() -> panel.model.connectThread == null);
		String log = FtpFixture.log();
		assertTrue(log, log.contains("Reconnect #3 to 127.0.0.1 in 0 seconds."));
		assertTrue(log, !log.contains("Reconnect #4"));
		assertEquals(0, panel.entries.getSize());
	}

	@Test
	public void abortStopsAConnectInProgress() throws Exception {
		System.setProperty("retry.delay", "30");
		try {
			final SessionTask panel = new SessionTask(FtpFile.fromUrl(ftp.url("wrong")));
			panel.connect();
			FtpFixture.waitFor(() -> FtpFixture.log().contains("Reconnect #1"));
			panel.model.abortConnect();
			FtpFixture.waitFor(() -> panel.model.connectThread == null);
			assertTrue(FtpFixture.log().contains("Connect aborted"));
		} finally {
			System.setProperty("retry.delay", "0");
		}
	}
}
