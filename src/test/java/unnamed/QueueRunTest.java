/*
 * Runs real transfers against the test FTP server. It covers downloads of a folder and a large
 * file plus an upload, checking the rows and the transfer log. It covers pausing mid-item,
 * aborting, and aborting only a selected running item. It checks the retry limit on a failing
 * download and the rules that refuse an upload to an s3 root or an FTP download into a zip. It
 * also checks copying entries out of a zip. setUp deletes the transfer log, so each test counts
 * only its own lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Queue from the panels, run, pause, abort; the retry limit and the direction rules.
 */
public class QueueRunTest {

	private QueueWindow w;

	@Before
	public void setUp() throws Exception {
		w = new QueueWindow();
		AppPaths.getTransferLog().delete();
	}

	@After
	public void tearDown() throws Exception {
		w.close();
	}

	@Test
	public void downloadsAndUploadMoveTheBytesAndAreLogged() throws Exception {
		w.ftp.file("docs/d1.txt", 10);
		w.ftp.file("docs/sub/d2.txt", 20);
		w.ftp.file("a.bin", 300000);
		final SessionTask remote = w.connect(2);
		// The folder is queued as one row, so with a.bin and the upload there are three rows.
		QueueWindow.select(remote, "docs", "a.bin");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		w.localFile("up.txt", 5);
		QueueWindow.select(w.left(), "up.txt");
		QueueWindow.onEdt(() -> w.left().enqueueSelection(remote));
		assertEquals(3, w.queue().getRowCount());
		assertEquals("Download", w.queue().getValueAt(1, 1));
		assertEquals("Upload", w.queue().getValueAt(2, 1));
		// The upload's target is the server path /up.txt in column 3.
		assertEquals("/up.txt", w.queue().getValueAt(2, 3));
		assertEquals("Queuing", w.queue().getValueAt(0, 6));
		w.runQueue();
		// Finished items leave the queue.
		assertEquals(0, w.queue().getRowCount());
		assertEquals(20, new File(w.local, "docs/sub/d2.txt").length());
		assertEquals(300000, new File(w.local, "a.bin").length());
		assertEquals(5, new File(w.ftp.home, "up.txt").length());
		List<String> log = Files.readAllLines(AppPaths.getTransferLog().toPath());
		assertEquals(TransferJob.getCsvHeader(), log.get(0));
		// One header plus one line for each file moved: d1, d2, a.bin and up.txt. The upload's
		// line comes last and ends with host, path and size.
		assertEquals(5, log.size());
		assertTrue(log.get(4), log.get(4).startsWith("^ftp,") && log.get(4).endsWith(",127.0.0.1,/up.txt,5,"));
	}

	@Test
	public void pauseFinishesTheCurrentItemAndAbortPutsItBack() throws Exception {
		// 300 MiB (300L << 20 bytes), so the transfer is still running when pause and abort
		// arrive.
		w.bigFile("big.bin");
		w.ftp.file("small.txt", 3);
		final SessionTask remote = w.connect(2);
		QueueWindow.select(remote, "big.bin");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		QueueWindow.select(remote, "small.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		final TransferJob big = w.queue().getItem(0);
		w.panel().startQueue();
		FtpFixture.waitFor(() -> big.transferredBytes > 0);
		// While the job runs, column 5 shows a percentage.
		assertTrue(((String) w.queue().getValueAt(0, 5)).endsWith("%"));
		// Pause lets big.bin finish in full but starts nothing more, so small.txt stays queued as
		// the only row.
		QueueWindow.onEdt(() -> w.panel().pauseTransferAction.actionPerformed(null));
		FtpFixture.waitFor(() -> w.queue().getRowCount() == 1 && !big.isRunning());
		assertEquals(300L << 20, new File(w.local, "big.bin").length());
		assertEquals(QueueManager.STATE_PAUSED, w.panel().queueManager.state);
		assertFalse(new File(w.local, "small.txt").exists());

		// Queued again behind small.txt. This second run copies small.txt first, then is aborted
		// during big.bin.
		new File(w.local, "big.bin").delete();
		QueueWindow.select(remote, "big.bin");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		final TransferJob again = w.queue().getItem(1);
		w.panel().startQueue();
		FtpFixture.waitFor(() -> again.transferredBytes > 0);
		// Abort stops the running transfer, deletes the partial file, returns the job to Queuing
		// and stops the queue.
		QueueWindow.onEdt(() -> w.panel().abortTransferAction.actionPerformed(null));
		FtpFixture.waitFor(() -> !again.isRunning());
		assertEquals(TransferJob.STATUS_QUEUING, again.status);
		assertEquals(QueueManager.STATE_STOPPED, w.panel().queueManager.state);
		assertFalse(new File(w.local, "big.bin").exists());
		assertTrue(new File(w.local, "small.txt").exists());
	}

	@Test
	public void abortSelectedFailsTheRunningItem() throws Exception {
		w.bigFile("big.bin");
		final SessionTask remote = w.connect(1);
		QueueWindow.select(remote, "big.bin");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		final TransferJob big = w.queue().getItem(0);
		w.panel().startQueue();
		FtpFixture.waitFor(() -> big.transferredBytes > 0);
		w.selectRows(0);
		// Unlike abort, this fails the selected job: column 10 reads "Transfer aborted" and the
		// partial file is removed.
		QueueWindow.onEdt(() -> w.panel().abortSelectedAction.actionPerformed(null));
		FtpFixture.waitFor(() -> !big.isRunning() && big.status == TransferJob.STATUS_FAIL);
		assertEquals("Transfer aborted", w.queue().getValueAt(0, 10));
		assertFalse(new File(w.local, "big.bin").exists());
	}

	@Test
	public void aFailingDownloadIsRetriedUpToTheSiteMaximum() throws Exception {
		w.ftp.file("gone.txt", 5);
		final SessionTask remote = w.connect(1);
		((FtpSite) remote.entries.items.get(0).getSite()).maxRetries = 2;
		QueueWindow.select(remote, "gone.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		new File(w.ftp.home, "gone.txt").delete();
		w.runQueue();
		TransferJob item = w.queue().getItem(0);
		assertEquals("Failed", item.getStatusText());
		assertEquals(2, item.retryCount);
		assertTrue(item.errorMessage, item.errorMessage.startsWith("550"));
		assertFalse(new File(w.local, "gone.txt").exists());
	}

	@Test
	public void directionRules() throws Exception {
		w.ftp.file("a.txt", 1);
		final SessionTask remote = w.connect(1);
		final File zip = new File(w.local, "x.zip");
		final FileEntry s3Root = FtpFile.fromUrl("s3://key:secret@127.0.0.1:9/");
		w.localFile("up.txt", 5);
		QueueWindow.select(w.left(), "up.txt");
		// An upload to the s3 root folder is refused, and the reason is logged.
		QueueWindow.onEdt(() -> w.left().enqueueSelection(s3Root, null));
		assertTrue(FtpFixture.log().contains("Upload to the root folder is not allowed."));

		// With the local panel inside the zip, an FTP download into it is refused and nothing is
		// queued.
		QueueWindow.onEdt(() -> w.left().open(FileEntry.fromFile(zip)));
		QueueWindow.select(remote, "a.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		assertTrue(FtpFixture.log().contains("FTP download to the archive file is not allowed."));
		assertEquals(0, w.queue().getRowCount());

		QueueWindow.onEdt(() -> w.left().open(FileEntry.fromFile(w.local)));
		QueueWindow.select(w.left(), "up.txt");
		// A local upload into the zip is allowed and queued as a Local job; the run adds a 5-byte
		// entry.
		QueueWindow.onEdt(() -> w.left().enqueueSelection(FileEntry.fromFile(zip), w.left()));
		assertEquals("Local", w.queue().getValueAt(0, 1));
		w.runQueue();
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals(5, z.getEntry("up.txt").getSize());
		}
	}

	/** Copy To reads entries out of a zip, a folder of it entry by entry, into a folder or another zip. */
	@Test
	public void copyToExtractsZipEntries() throws Exception {
		final File zip = new File(w.local, "src.zip");
		// Only two entries are written, so docs exists in the zip only as part of a path, yet the
		// panel lists it as a folder to select.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("top.txt"));
			out.write("top".getBytes());
			out.putNextEntry(new ZipEntry("docs/b.txt"));
			out.write("inside".getBytes());
		}
		final File folder = new File(w.local, "out");
		final File other = new File(w.local, "other.zip");
		QueueWindow.onEdt(() -> w.left().open(FileEntry.fromFile(zip)));
		QueueWindow.select(w.left(), "docs", "top.txt");
		// The first copy extracts both entries into a plain folder. The second copies top.txt into
		// other.zip, which does not exist yet.
		QueueWindow.onEdt(() -> w.left().enqueueSelection(FileEntry.fromFile(folder), w.left()));
		QueueWindow.select(w.left(), "top.txt");
		QueueWindow.onEdt(() -> w.left().enqueueSelection(FileEntry.fromFile(other), w.left()));
		w.runQueue();
		assertEquals(0, w.queue().getRowCount());
		assertEquals("top", new String(Files.readAllBytes(new File(folder, "top.txt").toPath())));
		assertEquals("inside", new String(Files.readAllBytes(new File(folder, "docs/b.txt").toPath())));
		try (ZipFile z = new ZipFile(other)) {
			assertEquals("top", new String(z.getInputStream(z.getEntry("top.txt")).readAllBytes()));
		}
	}
}
