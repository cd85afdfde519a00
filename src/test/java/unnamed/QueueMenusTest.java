/*
 * Drives the queue's actions in a running window. In-place rename on the remote panel queues move
 * jobs that a run executes, including one that fails. The failed-status menu, selection by source
 * or target site, inversion, reordering, and delete and clear with confirmation are each checked.
 * Editing items is checked, including the refusal for mixed directions. The properties dialog
 * writes the retry delay to settings and the retry count to the sites. Most tests only queue local
 * copies into a temp folder, so the run does not depend on the server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rename in place and the rename job, and the queue's menus and dialogs.
 */
public class QueueMenusTest {

	private QueueWindow w;
	/**
	 * A fresh target folder for queueCopies, created in setUp.
	 */
	private File copies;

	@Before
	public void setUp() throws Exception {
		w = new QueueWindow();
		copies = Files.createTempDirectory("copies").toFile();
	}

	@After
	public void tearDown() throws Exception {
		w.close();
	}

	/**
	 * Queues local copies of new files of these names into the folder copies.
	 */
	private void queueCopies(String... names) throws Exception {
		// Each file is one byte long, and localFile refreshes the listing so that select can find
		// the names.
		for (String name : names)
			w.localFile(name, 1);
		QueueWindow.select(w.left(), names);
		QueueWindow.onEdt(() -> w.left().enqueueSelection(FileEntry.fromFile(copies), w.left()));
	}

	/**
	 * Source names in queue order, separated by spaces, with "!" after each failed item; the
	 * assertions compare this string.
	 */
	private String sources() {
		String rc = "";
		for (TransferJob item : w.queue().items)
			rc += item.sourceSite.getName() + (item.status == TransferJob.STATUS_FAIL ? "!" : "") + " ";
		return rc.trim();
	}

	/**
	 * Selects the entry, clicks Rename in the popup, checks that the editor preselects the name
	 * without its extension, then types and commits the new name. All of this happens in one
	 * event-thread task, so the editor is still active when it is filled.
	 */
	static void renameInPlace(final SessionTask remote, final String name, final String newName) throws Exception {
		QueueWindow.select(remote, name);
		QueueWindow.onEdt(() -> {
			for (Component c : remote.popup.getComponents())
				if (c instanceof JMenuItem && "Rename".equals(((JMenuItem) c).getText()))
					((JMenuItem) c).doClick();
			PathFieldPanel field = ((FileTableCellEditor) remote.table.getCellEditor()).editor;
			// The pattern removes the last dot and everything after it, so "a.txt" expects "a" to
			// be selected, while "docs" has no dot and stays whole.
			assertEquals(name.replaceAll("\\.[^.]*$", ""), field.getTextField().getSelectedText());
			field.setText(newName);
			field.getTextField().postActionEvent();
		});
	}

	@Test
	public void renameInPlaceQueuesRenameJobsThatTheQueueRuns() throws Exception {
		w.ftp.file("dir/a.txt", 1);
		w.ftp.file("dir/docs/d1.txt", 2);
		w.ftp.file("dir/docs/sub/d2.txt", 3);
		w.ftp.file("dir/gone.txt", 1);
		final SessionTask remote = w.connect(1);
		((FtpSite) remote.entries.items.get(0).getSite()).maxRetries = 2;
		// Opens the folder at the top of the listing and waits for its three entries.
		QueueWindow.onEdt(() -> remote.open(remote.entries.items.get(0)));
		FtpFixture.waitFor(() -> remote.entries.getSize() == 3);
		renameInPlace(remote, "a.txt", "b.txt");
		renameInPlace(remote, "docs", "docs2");
		renameInPlace(remote, "gone.txt", "x.txt");
		// The rename is queued as a Move job, with the new path in column 3.
		assertEquals("Move", w.queue().getValueAt(0, 1));
		assertEquals("/dir/b.txt", w.queue().getValueAt(0, 3));
		assertEquals(TransferJob.EXTENSION_TYPE_MOVE_TO, w.queue().getItem(2).extensionType);
		// gone.txt is deleted after its rename was queued, so that job fails when the queue runs.
		new File(w.ftp.home, "dir/gone.txt").delete();
		w.runQueue();
		assertTrue(new File(w.ftp.home, "dir/b.txt").exists());
		// Renaming the folder carries its nested content: sub/d2.txt keeps its 3 bytes.
		assertEquals(3, new File(w.ftp.home, "dir/docs2/sub/d2.txt").length());
		assertFalse(new File(w.ftp.home, "dir/docs").exists());
		// Only the failed job remains, because successful jobs leave the queue.
		assertEquals("gone.txt!", sources());
		assertEquals("Failed to rename /dir/gone.txt", w.queue().getItem(0).errorMessage);
	}

	@Test
	public void failedMenu() throws Exception {
		queueCopies("a", "b", "c");
		// Rows 0 and 1 are marked failed. Reset selection then clears only row 0, and reset all
		// clears the rest. Finally c is marked failed and removed by delete-all-failed once Yes is
		// pressed.
		w.selectRows(0, 1);
		QueueWindow.onEdt(() -> w.panel().markFailedAction.actionPerformed(null));
		assertEquals("a! b! c", sources());
		w.selectRows(0);
		QueueWindow.onEdt(() -> w.panel().resetSelectionAction.actionPerformed(null));
		assertEquals("a b! c", sources());
		QueueWindow.onEdt(() -> w.panel().resetAllFailedAction.actionPerformed(null));
		assertEquals("a b c", sources());
		w.selectRows(2);
		QueueWindow.onEdt(() -> w.panel().markFailedAction.actionPerformed(null));
		QueueWindow.click(w.panel().deleteAllFailedAction);
		QueueWindow.press("Yes");
		FtpFixture.waitFor(() -> w.queue().getRowCount() == 2);
		assertEquals("a b", sources());
	}

	@Test
	public void selectMenu() throws Exception {
		queueCopies("a", "b");
		w.ftp.file("r.txt", 1);
		final SessionTask remote = w.connect(1);
		QueueWindow.select(remote, "r.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		w.selectRows(2);
		// Row 2 is the only download, so it stays alone. Row 0's local source also matches row 1.
		QueueWindow.onEdt(() -> w.panel().selectSameSourceSiteAction.actionPerformed(null));
		assertArrayEquals(new int[] { 2 }, w.selectedRows());
		w.selectRows(0);
		QueueWindow.onEdt(() -> w.panel().selectSameSourceSiteAction.actionPerformed(null));
		assertArrayEquals(new int[] { 0, 1 }, w.selectedRows());
		QueueWindow.onEdt(() -> w.panel().invertSelectionAction.actionPerformed(null));
		assertArrayEquals(new int[] { 2 }, w.selectedRows());
		// Every item targets the local side, so selecting by row 2's target selects all three
		// rows.
		QueueWindow.onEdt(() -> w.panel().selectSameTargetSiteAction.actionPerformed(null));
		assertArrayEquals(new int[] { 0, 1, 2 }, w.selectedRows());
		QueueWindow.onEdt(() -> w.panel().unselectAllAction.actionPerformed(null));
		assertArrayEquals(new int[0], w.selectedRows());
		QueueWindow.onEdt(() -> w.panel().selectAllAction.actionPerformed(null));
		assertArrayEquals(new int[] { 0, 1, 2 }, w.selectedRows());
	}

	@Test
	public void moveDeleteAndClear() throws Exception {
		queueCopies("a", "b", "c", "d");
		// Moving rows 1 and 2 up one place gives b c a d, and the selection follows the moved
		// rows.
		w.selectRows(1, 2);
		QueueWindow.onEdt(() -> w.panel().moveUpAction.actionPerformed(null));
		assertEquals("b c a d", sources());
		assertArrayEquals(new int[] { 0, 1 }, w.selectedRows());
		QueueWindow.onEdt(() -> w.panel().moveToBottomAction.actionPerformed(null));
		assertEquals("a d b c", sources());
		assertArrayEquals(new int[] { 2, 3 }, w.selectedRows());
		w.selectRows(1);
		// d goes to the top and back down to row 1, so the order is unchanged. The selection stays
		// on d, which delete then removes.
		QueueWindow.onEdt(() -> w.panel().moveToTopAction.actionPerformed(null));
		QueueWindow.onEdt(() -> w.panel().moveDownAction.actionPerformed(null));
		assertEquals("a d b c", sources());
		QueueWindow.click(w.panel().deleteAction);
		QueueWindow.press("Yes");
		FtpFixture.waitFor(() -> w.queue().getRowCount() == 3);
		assertEquals("a b c", sources());
		QueueWindow.click(w.panel().clearQueueAction);
		QueueWindow.press("Yes");
		FtpFixture.waitFor(() -> w.queue().getRowCount() == 0);
	}

	@Test
	public void editChangesWhatTheRunDoes() throws Exception {
		queueCopies("a");
		w.selectRows(0);
		// Editing one item opens a dialog whose first text field holds the target path.
		QueueWindow.click(w.panel().editAction);
		FtpFixture.waitFor(() -> QueueWindow.find(JTextField.class, null) != null);
		final String target = new File(copies, "renamed").getPath();
		QueueWindow.onEdt(() -> QueueWindow.find(JTextField.class, null).setText(target));
		QueueWindow.press("OK");
		FtpFixture.waitFor(() -> target.equals(w.queue().getValueAt(0, 3)));
		w.ftp.file("r.txt", 1);
		final SessionTask remote = w.connect(1);
		QueueWindow.select(remote, "r.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		// A local copy and a download together are refused with a message. The earlier edit still
		// decides where the run writes.
		w.selectRows(0, 1);
		QueueWindow.click(w.panel().editAction);
		FtpFixture.waitFor(() -> QueueWindow.find(JOptionPane.class, null) != null);
		assertEquals("Items cannot have different direction", QueueWindow.find(JOptionPane.class, null).getMessage());
		QueueWindow.press("OK");
		w.runQueue();
		assertTrue(new File(target).exists());
	}

	@Test
	public void propertiesSetTheRetryDelayAndTheRetriesOfTheSites() throws Exception {
		w.ftp.file("r.txt", 1);
		final SessionTask remote = w.connect(1);
		QueueWindow.select(remote, "r.txt");
		QueueWindow.onEdt(() -> remote.enqueueSelection(w.left()));
		QueueWindow.click(w.panel().queuePropertiesAction);
		FtpFixture.waitFor(() -> QueueWindow.find(JSpinner.class, null) != null);
		QueueWindow.onEdt(() -> {
			JSpinner delay = QueueWindow.find(JSpinner.class, null);
			// The first spinner is the retry delay. The spinner at index 19 of the same container
			// sets the sites' retry count, as the wait below checks.
			delay.setValue(7);
			((JSpinner) delay.getParent().getComponent(19)).setValue(5);
		});
		QueueWindow.press("OK");
		FtpFixture.waitFor(() -> w.queue().getItem(0).sourceSite.getSite().getMaxRetries() == 5);
		// The delay is stored in settings.properties as retry.delay.
		assertTrue(new String(Files.readAllBytes(new File(FtpConfig.getInstance().directory, "settings.properties").toPath()))
				.contains("retry.delay=7"));
	}
}
