package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The remote panel's tasks on the FTP stand-in.
 */
public class RemotePanelTest {

	private FtpFixture ftp;
	private SessionTask panel;

	@Before
	public void setUp() throws Exception {
		ftp = new FtpFixture();
		ftp.file("docs/readme.txt", 6);
		ftp.file("photos/cat.jpg", 50);
		ftp.file("notes.txt", 42);
		ftp.file("big.bin", 9000);
		ftp.file("a.txt", 9000);
		panel = new SessionTask(FtpFile.fromUrl(ftp.url("secret")));
		panel.connect();
		FtpFixture.waitFor(() -> panel.entries.getSize() == 5);
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	private List<String> names() {
		List<String> rc = new ArrayList<String>();
		for (FileEntry e : panel.entries.items.toArray(new FileEntry[0]))
			rc.add(e.getName());
		return rc;
	}

	private FtpFile entry(String name) {
		return (FtpFile) panel.entries.items.get(names().indexOf(name));
	}

	private void waitForNames(String expected) throws Exception {
		FtpFixture.waitFor(() -> names().toString().equals(expected));
	}

	@Test
	public void changeDirectoryByDoubleClickAndCommand() throws Exception {
		panel.open(entry("docs"));
		waitForNames("[readme.txt]");
		assertEquals("/docs", panel.currentDir.getPath());
		panel.model.executeCommand("cd ..", false);
		waitForNames("[docs, photos, a.txt, big.bin, notes.txt]");
		panel.model.executeCommand("CWD photos", false);
		waitForNames("[cat.jpg]");
		panel.model.executeCommand("cd nothere", false);
		FtpFixture.waitFor(() -> FtpFixture.log().contains("CWD nothere"));
		Thread.sleep(500);
		assertEquals("/photos", panel.currentDir.getPath());
		assertEquals("[cat.jpg]", names().toString());
	}

	@Test
	public void commandFieldSendsRawCommandsAndLsReloads() throws Exception {
		panel.model.executeCommand("MKD made", false);
		FtpFixture.waitFor(() -> new File(ftp.home, "made").isDirectory());
		assertTrue(FtpFixture.log().contains("257"));
		panel.model.executeCommand("ls", false);
		waitForNames("[docs, made, photos, a.txt, big.bin, notes.txt]");
	}

	@Test
	public void rawCommandWithRefreshRelistsAndLeavesNoTaskBehind() throws Exception {
		panel.model.executeCommand("MKD made", true);
		waitForNames("[docs, made, photos, a.txt, big.bin, notes.txt]");
		assertEquals(0, panel.model.pendingTasks.size());
	}

	@Test
	public void newFolderIsMadeAndSelectedOnceOnly() throws Exception {
		FtpFile target = FtpFile.resolveRelative((FtpFile) panel.currentDir, "fresh");
		target.setType((short) FtpFile.DIRECTORY);
		new MakeDirectoryTask(panel.model, target, new TransferOptions()).run();
		waitForNames("[docs, fresh, photos, a.txt, big.bin, notes.txt]");
		assertEquals(target, panel.selectedNode);
		assertTrue(new File(ftp.home, "fresh").isDirectory());
		new MakeDirectoryTask(panel.model, target, new TransferOptions()).run();
		assertTrue(FtpFixture.log().contains("Failed to create the directory"));
	}

	@Test
	public void rawListingGoesToTheLog() throws Exception {
		new RawListTask(panel.model, (FtpFile) panel.currentDir).run();
		String log = FtpFixture.log();
		assertTrue(log, log.contains("Raw Directory Content for \"/\""));
		assertTrue(log, log.matches("(?s).*\\n[^\\n]*-rw[^\\n]*notes\\.txt\\n.*"));
	}

	@Test
	public void moveTakesEntriesIntoAFolderOfTheSite() throws Exception {
		panel.model.moveFiles(Arrays.asList(entry("notes.txt"), entry("photos")),
				Arrays.asList(entry("docs"), entry("docs")));
		waitForNames("[docs, a.txt, big.bin]");
		assertTrue(new File(ftp.home, "docs/notes.txt").isFile());
		assertTrue(new File(ftp.home, "docs/photos/cat.jpg").isFile());
		assertFalse(new File(ftp.home, "notes.txt").exists());
	}

	@Test
	public void moveReportsAFolderThatCannotMoveOnceAndGoesOn() throws Exception {
		panel.model.moveFiles(Arrays.asList(entry("docs"), entry("notes.txt")), Arrays.asList(entry("docs"), entry("docs")));
		waitForNames("[docs, photos, a.txt, big.bin]");
		assertTrue(new File(ftp.home, "docs/notes.txt").isFile());
		assertEquals(1, FtpFixture.log().split("RNTO /docs/docs").length - 1);
	}

	@Test
	public void listingCacheServesAReloadOnlyWhileTheSiteHasItOn() throws Exception {
		ftp.file("new.txt", 1);
		panel.model.reload(false);
		FtpFixture.waitFor(() -> FtpFixture.log().contains("LIST (cached)"));
		((FtpSite) panel.currentDir.getSite()).cacheEnabled = false;
		panel.model.reload(false);
		waitForNames("[docs, photos, a.txt, big.bin, new.txt, notes.txt]");
	}

	@Test
	public void columnSortAndWildcardFilter() throws Exception {
		panel.sortBy(FileTableModel.COLUMN_SIZE);
		waitForNames("[docs, photos, notes.txt, a.txt, big.bin]");
		panel.sortBy(FileTableModel.COLUMN_SIZE);
		waitForNames("[photos, docs, big.bin, a.txt, notes.txt]");
		panel.setFilter("[a-n]*.t?t");
		waitForNames("[a.txt, notes.txt]");
	}

	@Test
	public void filterAndSortNeverShowAHalfBuiltList() throws Exception {
		FileEntry[] many = new FileEntry[100000];
		for (int i = 0; i < many.length; i++) {
			FtpFile f = FtpFile.create((short) FtpFile.FILE, null, "f" + i + ".txt", i, null);
			f.attachToParent((FtpFile) panel.currentDir);
			many[i] = f;
		}
		panel.model.setFiles(many, (FtpFile) panel.currentDir, false, false);
		FtpFixture.waitFor(() -> panel.model.getSize() == many.length);
		int least = many.length;
		panel.setFilter("*.txt");
		while (panel.model.searchThread.isAlive())
			least = Math.min(least, panel.model.getSize());
		panel.sortBy(FileTableModel.COLUMN_SIZE);
		while (panel.model.sortThread.isAlive())
			least = Math.min(least, panel.model.getSize());
		assertEquals(many.length, least);
	}
}
