/*
 * Exercises queue persistence in a running program window. It covers saving through the file
 * chooser with an overwrite prompt, the recovery file kept while items are queued, and auto-save
 * and restore through the restore dialog. It round-trips every job kind's option string through a
 * queue file and checks quoted option values and split-part lengths. It also checks that pro-only
 * actions stay off while unlicensed. Each test opens its own QueueWindow, and setUp deletes
 * leftover .cfq and .crq files from the data folder, so one test's recovery files never appear in
 * another's restore list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Save, auto-save and restore the queue, every kind's options, and the licence
 * check on Load Queue and Schedule.
 */
public class QueueFilesTest {

	private QueueWindow w;

	@Before
	public void setUp() throws Exception {
		w = new QueueWindow();
		for (File f : AppPaths.getDataDir().listFiles())
			if (f.getName().endsWith(".cfq") || f.getName().endsWith(".crq"))
				f.delete();
	}

	@After
	public void tearDown() throws Exception {
		w.close();
	}

	/**
	 * The save action runs through click rather than on the event thread directly, because it
	 * opens a modal chooser. The chooser is then filled and approved on the event thread.
	 */
	private void saveAs(final File file) throws Exception {
		QueueWindow.click(w.panel().saveQueueAction);
		FtpFixture.waitFor(() -> QueueWindow.find(JFileChooser.class, null) != null);
		QueueWindow.onEdt(() -> {
			QueueWindow.find(JFileChooser.class, null).setSelectedFile(file);
			QueueWindow.find(JFileChooser.class, null).approveSelection();
		});
	}

	/**
	 * Returns 0 for a missing file, so polls may start before the file exists.
	 */
	private static int lines(File f) throws Exception {
		return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
	}

	@Test
	public void saveAutoSaveAndRestore() throws Exception {
		w.ftp.file("r.txt", 1);
		w.ftp.file("s.txt", 1);
		final SessionTask remote = w.connect(2);
		QueueWindow.select(remote, "r.txt", "s.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		// The recovery file is named by timestamp with a .crq suffix and holds one line more than
		// the queue has items: 3 lines for two items.
		File recovery = new File(AppPaths.getDataDir(), TaskCallback.timestamp() + ".crq");
		FtpFixture.waitFor(() -> lines(recovery) == 3);

		File saved = new File(w.local, "q.que");
		saveAs(saved);
		FtpFixture.waitFor(() -> lines(saved) == 3);
		w.queue().removeItems(new int[] { 0 });
		// Saving onto an existing file asks for confirmation; answering No leaves the three old
		// lines.
		saveAs(saved);
		QueueWindow.press("No");
		assertEquals(3, lines(saved));
		saveAs(saved);
		QueueWindow.press("Yes");
		FtpFixture.waitFor(() -> lines(saved) == 2);
		// After row 0 is removed, the item left is s.txt, whose line ends with the tab-separated
		// local target written as "L|" plus its path.
		assertTrue(Files.readAllLines(saved.toPath()).get(1).endsWith("/s.txt\tL|" + new File(w.local, "s.txt").getPath() + "\t"));

		// As the next assertion shows, this call removes the recovery file.
		w.panel().autoSaveQueue(false);
		assertFalse(recovery.exists());
		w.queue().clearAll();
		// The restore dialog lists one entry; pressing Restore loads its single item and drops it
		// from the list.
		w.panel().restoreQueue(true);
		FtpFixture.waitFor(() -> QueueWindow.find(JList.class, null) != null);
		assertEquals(1, QueueWindow.find(JList.class, null).getModel().getSize());
		QueueWindow.press("Restore");
		FtpFixture.waitFor(() -> w.queue().getRowCount() == 1);
		assertEquals("/s.txt", w.queue().getValueAt(0, 2));
		assertEquals(0, QueueWindow.find(JList.class, null).getModel().getSize());
		w.runQueue();
		assertTrue(new File(w.local, "s.txt").exists());
	}

	@Test
	public void everyKindKeepsItsOptionsThroughTheQueueFile() throws Exception {
		// The remote name holds a space and a comma, and the local name holds a double quote, so
		// both must survive the queue file's quoting.
		FileEntry remote = FtpFile.resolveRelative(FtpFile.fromUrl(w.ftp.url("secret")), "a b,c.txt");
		FileEntry local = FileEntry.fromFile(new File(w.local, "x\"y.txt"));
		// Each string picks a job kind by et. Quoted values may hold commas, and an embedded quote
		// is written doubled.
		String[] options = { "ov=2,tmv=T,se=T,st=4000000000000,si=2,sre=T,sit=2,tf=\"/tmp/t,1\"",
				"et=1,isd=T,md=3,du=T,lic=4,im=\"a,\"\"b\"\"\",em=\"\",lfxp=T",
				"et=5,cat=\"one, \"\"two\"\"\"",
				"et=10,cmd=\"SITE EXEC \"\"a,b\"\"\"",
				"et=19,gjsc=2,gjcd=1000,glcd=2000,gsc=DEEP_ARCHIVE,grt=2,grd=3,gjid=j1,gir=T",
				"et=9,mk=\"k1;k2\",mv=\"v,1;v2\",mrk=\"x-amz-acl\",mrv=\"private\",rec=T",
				"et=14,gjid=job,gjsc=3,gjcd=5000,grt=1,gir=T",
				"et=7,chp=\"755\",rec=T", "et=11,mfmt=\"20240101000000\"", "et=13,mul=25,mups=10",
				"et=17,mdps=10,mdl=25", "et=16,lfxp=T" };
		TransferJob[] jobs = new TransferJob[options.length];
		// Even indexes copy remote to local and odd ones the reverse, so both directions pass
		// through the file.
		for (int i = 0; i < options.length; i++)
			jobs[i] = TransferJob.create(TransferJob.STATUS_QUEUING, i % 2 == 0 ? remote : local, i % 2 == 0 ? local : remote,
					0, options[i]);
		w.queue().addItems(jobs);
		// Registers job 1 as a part of job 0; after reloading, isSplit and findLinkedJob must
		// still see the link.
		w.queue().registry.enqueue(jobs[0], java.util.Arrays.asList(jobs[1]), true);
		File file = new File(w.local, "all.que");
		w.queue().saveTo(FileEntry.fromFile(file));
		w.queue().clearAll();
		w.queue().loadFrom(FileEntry.fromFile(file), false);
		for (int i = 0; i < options.length; i++) {
			TransferJob loaded = w.queue().getItem(i);
			// The option string is the failure message, so a broken kind is named in the report.
			assertSame(options[i], jobs[i].getClass(), loaded.getClass());
			assertEquals(jobs[i].toOptionsString(), loaded.toOptionsString());
			assertEquals(jobs[i].sourceSite.getPath(), loaded.sourceSite.getPath());
		}
		// Decoding im="a,""b""" strips the outer quotes and turns each doubled quote into one.
		assertEquals("a,\"b\"", ((ItemSettings) w.queue().getItem(1)).options.includeMask);
		assertEquals("one, \"two\"", ((CategorySettings) w.queue().getItem(2)).category);
		assertEquals("SITE EXEC \"a,b\"", ((CommandSettings) w.queue().getItem(3)).command);
		assertEquals("v,1", ((MetadataTransferJob) w.queue().getItem(5)).metadata.get("k1"));
		assertEquals("/tmp/t,1", w.queue().getItem(0).getTempFile().getPath());
		assertTrue(w.queue().isSplit(w.queue().getItem(0)));
		assertEquals(w.queue().getItem(0), w.queue().getItem(1).findLinkedJob(w.queue()).linkedJob);
	}

	@Test
	public void quotedValuesOfCreate() {
		// "x,""y""," decodes to x,"y", and parsing continues past it, so ov=3 still applies.
		TransferJob job = TransferJob.create((short) 2, null, null, 0, "et=10,cmd=\"x,\"\"y\"\",\",ov=3");
		assertEquals("x,\"y\",", ((CommandSettings) job).command);
		assertEquals(3, job.overwritePolicy);
		// An empty quoted value gives an empty string; "=7", which has no key, and "ov", which has
		// no value, leave the overwrite policy at 0.
		job = TransferJob.create((short) 2, null, null, 0, "et=5,cat=\"\",=7,ov");
		assertEquals("", ((CategorySettings) job).category);
		assertEquals(0, job.overwritePolicy);
		// et need not be the first key to choose the command kind.
		job = TransferJob.create((short) 2, null, null, 0, "to=F,et=10,cmd=x");
		assertEquals("x", ((CommandSettings) job).command);
	}

	@Test
	public void lastPartOfAnExactMultipleIsAWholePart() {
		// A 30-byte parent split into 10-byte parts; part index 2 is the last one, and because 30
		// is a multiple of 10 its length is 10, not 0.
		TransferJob parent = TransferJob.create(TransferJob.STATUS_QUEUING, null, null, 0, "et=13,mul=30,mups=10");
		TransferJob last = TransferJob.create(TransferJob.STATUS_QUEUING, null, null, 0, "et=12,mupi=2");
		w.queue().registry.enqueue(parent, java.util.Arrays.asList(last), true);
		assertEquals(10, last.getLength(w.queue()));
	}

	@Test
	public void loadQueueAndScheduleStayOffWhileUnlicensed() throws Exception {
		assertFalse(LicenseInfo.licensed);
		for (QueueAction action : new QueueAction[] { w.panel().loadQueueAction, w.panel().scheduleAction }) {
			assertFalse(action.isEnabled());
			assertTrue(((String) action.getValue(QueueAction.NAME)).startsWith(MessageTranslator.PRO_PREFIX));
		}
		for (Component c : w.panel().popupMenu.getComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(MessageTranslator.PRO_PREFIX))
				assertFalse(c.isEnabled());
		// notifyAction returns false for a disabled action, so the Ctrl+L binding does nothing
		// either.
		assertFalse(javax.swing.SwingUtilities.notifyAction(w.panel().queueTable.getActionMap().get("queue_load"),
				javax.swing.KeyStroke.getKeyStroke("ctrl L"), null, w.panel().queueTable, 0));
	}
}
