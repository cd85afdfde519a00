package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The program's window as Main opens it, on the FTP stand-in and a local folder of its own, and the
 * answers a person gives to the modal dialogs of the queue's actions.
 */
final class QueueWindow {

	final FtpFixture ftp;
	final File local;
	/**
	 * The registry is a singleton. The accessors read it on each call, so they follow whatever
	 * Main.open set up.
	 */
	final SiteRegistry registry = SiteRegistry.getInstance();
	private JFrame frame;

	QueueWindow() throws Exception {
		ftp = new FtpFixture();
		local = Files.createTempDirectory("local").toFile();
		onEdt(() -> frame = Main.open(FtpFile.fromUrl(ftp.url("secret")), local));
	}

	QueuePanel panel() {
		return registry.queuePanel;
	}

	TaskCallback queue() {
		return registry.queuePanel.queueModel;
	}

	SourceTab left() {
		return registry.leftSourceTab;
	}

	/**
	 * Connects the remote panel and waits for its listing of n entries.
	 */
	SessionTask connect(int n) throws Exception {
		final SessionTask remote = (SessionTask) registry.rightSourceTab;
		remote.connect();
		// n must equal the number of entries in the server's top folder, or this keeps waiting.
		FtpFixture.waitFor(() -> remote.entries.getSize() == n);
		return remote;
	}

	/**
	 * A local file of size bytes, listed again in the local panel.
	 */
	File localFile(String name, int size) throws Exception {
		File f = new File(local, name);
		Files.write(f.toPath(), new byte[size]);
		// The local panel is listed again so that select can find the new file.
		onEdt(() -> left().open(left().currentDir));
		return f;
	}

	/**
	 * A file on the server that takes a second or so to transfer.
	 */
	void bigFile(String name) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(new File(ftp.home, name), "rw")) {
			// setLength makes a 300 MiB file without writing its bytes.
			f.setLength(300L << 20);
		}
	}

	/**
	 * Selects the panel's rows whose entries have these names.
	 */
	static void select(final SourceTab tab, final String... names) throws Exception {
		onEdt(() -> {
			tab.table.clearSelection();
			for (int row = 0; row < tab.table.getRowCount(); row++)
				if (Arrays.asList(names).contains(((FileEntry) tab.table.getValueAt(row, 0)).getName()))
					tab.table.addRowSelectionInterval(row, row);
		});
	}

	/**
	 * Selects these rows of the queue table.
	 */
	void selectRows(final int... rows) throws Exception {
		onEdt(() -> {
			panel().queueTable.clearSelection();
			for (int row : rows)
				panel().queueTable.addRowSelectionInterval(row, row);
		});
	}

	int[] selectedRows() throws Exception {
		// The one-element holder carries the rows out of the lambda.
		final int[][] rc = new int[1][];
		onEdt(() -> rc[0] = panel().queueTable.getSelectedRows());
		return rc[0];
	}

	/**
	 * Starts the queue and waits until it stopped with nothing left to run.
	 */
	void runQueue() throws Exception {
		panel().startQueue();
		// The queue must both have nothing pending and be stopped. A queue just started may not
		// have left the stopped state yet.
		FtpFixture.waitFor(() -> !queue().hasPendingItems() && panel().queueManager.state == QueueManager.STATE_STOPPED);
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs action as a click does; the modal dialog it opens is answered with press or find.
	 */
	static void click(final javax.swing.Action action) {
		// invokeLater, because a modal dialog opened by the action would keep invokeAndWait from
		// returning until the dialog closes.
		SwingUtilities.invokeLater(() -> action.actionPerformed(null));
	}

	/**
	 * Presses the button labelled text in the dialog on screen.
	 */
	static void press(final String text) throws Exception {
		FtpFixture.waitFor(() -> find(AbstractButton.class, text) != null);
		onEdt(() -> find(AbstractButton.class, text).doClick());
	}

	/**
	 * The first component of type in a dialog on screen (a button by its label).
	 */
	static <T> T find(Class<T> type, String text) {
		// Only showing JDialogs are searched, so buttons of the main frame never match. Labels
		// must match exactly here.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				T rc = find(w, type, text);
				if (rc != null)
					return rc;
			}
		return null;
	}

	private static <T> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T rc = find(child, type, text);
				if (rc != null)
					return rc;
			}
		return null;
	}

	void close() throws Exception {
		// The queue is aborted first so no transfer runs while windows close. All dialogs are
		// disposed so none carries over into the next test, and the server stops last.
		panel().queueManager.abort(true);
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
			frame.setVisible(false);
		});
		ftp.stop();
	}
}
