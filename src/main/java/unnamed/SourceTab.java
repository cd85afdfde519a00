/*
 * A panel with a path field above a table of FileEntry rows backed by an unsorted SortedListModel.
 * open lists an archive through ArchiveFile.list or a local folder through File.listFiles, records
 * currentDir, updates the path field and hands the listing to show, which sorts a copy and refills
 * the model. A double click on a folder, bucket or archive row and Enter in the path field both go
 * through open. Only the left panel builds a popup, with Upload into the right panel's folder,
 * Copy To a typed path, and Refresh; queuing goes to the registry's queue panel.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * A folder panel: the path, and a table of the folder's entries (FileTableModel). On its own it
 * shows a local folder; SessionTask shows a remote one.
 */
public class SourceTab extends JPanel implements FolderHandle {

	/**
	 * Chooses whether the popup items are built and, through isLeftPanel, how log lines are
	 * tagged.
	 */
	public boolean left;
	/**
	 * Stays null until the first successful open; Refresh, Copy To and queuing check it.
	 */
	public FileEntry currentDir = null;
	public final SortedListModel<FileEntry> entries = new SortedListModel<FileEntry>();
	/**
	 * Declared after entries, so createTable can already use the model; an override still runs
	 * before any subclass field is set.
	 */
	public final JTable table = createTable();
	protected final JTextField pathField = new JTextField();
	protected final JPopupMenu popup = new JPopupMenu();

	public SourceTab(boolean left) {
		super(new BorderLayout());
		this.left = left;
		table.setDefaultRenderer(FileEntry.class, new FileTableCellRenderer());
		table.setDefaultRenderer(java.util.Date.class, new FileTableCellRenderer());
		table.setDefaultRenderer(Long.class, new FileTableCellRenderer());
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setShowGrid(false);
		table.setFillsViewportHeight(true);
		// Sets one preferred width for each entry of COLUMN_WIDTH, starting at column 0.
		for (int i = 0; i < FileTableModel.COLUMN_WIDTH.length; i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(FileTableModel.COLUMN_WIDTH[i]);
		table.getColumnModel().getColumn(FileTableModel.COLUMN_LAST_MODIFIED).setMinWidth(130);
		table.getColumnModel().getColumn(FileTableModel.COLUMN_SIZE).setMinWidth(70);
		add(pathField, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (e.getClickCount() == 2 && row >= 0) {
					// Column 0 yields the FileEntry itself, which the renderer draws.
					FileEntry entry = (FileEntry) table.getValueAt(row, 0);
					// Plain files are ignored on double click.
					if (entry.isDirectory() || entry.isBucket() || entry.isArchive())
						open(entry);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// The popup check runs on both press and release because platforms differ in which
				// event is the popup trigger.
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
		pathField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If the typed path is not a listable folder, open leaves the panel as it was.
				open(FileEntry.fromPath(pathField.getText()));
			}
		});
		if (left) {
			JMenuItem upload = new JMenuItem(MessageTranslator.translate("Upload"));
			upload.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Does nothing when there is no right panel or it has no folder open.
					enqueueSelection(SiteRegistry.getInstance().rightSourceTab);
				}
			});
			popup.add(upload);
			JMenuItem copy = new JMenuItem(MessageTranslator.translate("Copy To..."));
			copy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog is shown only with a folder open and a selection, prefilled with
					// the current path; cancelling yields null.
					String path = currentDir == null || getSelectedEntries().isEmpty() ? null
							: JOptionPane.showInputDialog(SourceTab.this,
									MessageTranslator.translate("Copy to folder or zip file"), currentDir.getPath());
					// This panel is passed as the target, so the copy stays on the same side.
					if (path != null && path.trim().length() > 0)
						enqueueSelection(FileEntry.fromPath(path.trim()), SourceTab.this);
				}
			});
			popup.add(copy);
			JMenuItem refresh = new JMenuItem(MessageTranslator.translate("Refresh"));
			refresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (currentDir != null)
						open(currentDir);
				}
			});
			popup.add(refresh);
		}
	}

	/**
	 * The table of the entries; the remote panel's lets a name be edited.
	 */
	protected JTable createTable() {
		return new JTable(new FileTableModel(entries));
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		int row = table.rowAtPoint(e.getPoint());
		// Right-clicking an unselected row selects only that row, while a selected row keeps the
		// multi-row selection.
		if (row >= 0 && !table.isRowSelected(row))
			table.setRowSelectionInterval(row, row);
		popup.show(table, e.getX(), e.getY());
	}

	public final boolean isLeftPanel() {
		return left;
	}

	/**
	 * The entries of the selected rows.
	 */
	public final List<FileEntry> getSelectedEntries() {
		List<FileEntry> rc = new ArrayList<FileEntry>();
		for (int row : table.getSelectedRows())
			rc.add((FileEntry) table.getValueAt(row, 0));
		return rc;
	}

	/**
	 * Shows a listing: folders first, then files, each by name.
	 */
	public final void show(FileEntry[] listing) {
		// Sorts a copy so the caller's array keeps its order.
		FileEntry[] sorted = listing.clone();
		Arrays.sort(sorted, new FileEntryComparator(0, true));
		// The model has no comparator, so adding in sorted order keeps this order.
		entries.clear();
		for (FileEntry entry : sorted)
			entries.add(entry);
	}

	/**
	 * Opens a folder in this panel.
	 */
	public void open(FileEntry dir) {
		if (dir.isArchive()) {
			try {
				FileEntry[] listing = ((ArchiveFile) dir).list();
				currentDir = dir;
				pathField.setText(dir.getPath());
				show(listing);
			} catch (java.io.IOException e) {
				// On a read error the panel keeps its previous folder and the message goes to the
				// log tagged for this panel.
				SiteRegistry.getInstance().logFor(this).logError(e.getMessage());
			}
			return;
		}
		File[] children = new File(dir.getPath()).listFiles();
		// listFiles gives null when the path is not a readable folder; the panel then stays
		// unchanged with no message.
		if (children == null)
			return;
		currentDir = dir;
		pathField.setText(dir.getPath());
		FileEntry[] listing = new FileEntry[children.length];
		for (int i = 0; i < children.length; i++)
			listing[i] = FileEntry.fromFile(children[i]);
		show(listing);
	}

	/**
	 * Queues the selected entries for transfer into the folder of the other panel.
	 */
	final void enqueueSelection(SourceTab target) {
		if (target != null)
			enqueueSelection(target.currentDir, target);
	}

	/**
	 * Queues the selected entries for transfer into dir, a folder or archive of target's side.
	 */
	final void enqueueSelection(FileEntry dir, SourceTab target) {
		SiteRegistry registry = SiteRegistry.getInstance();
		List<FileEntry> selected = getSelectedEntries();
		// Nothing is queued without a selection or without a destination folder.
		if (selected.isEmpty() || dir == null)
			return;
		try {
			registry.queuePanel.enqueueItems(selected.toArray(new FileEntry[0]), this, dir, target,
					(short) 0, null, false);
		} catch (Exception e) {
			// Queuing errors are logged for this panel rather than passed to the menu action.
			registry.logFor(this).logError(e.getMessage());
		}
	}
}
