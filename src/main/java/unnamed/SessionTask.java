/*
 * Drives the view of one remote site's files. The RemoteFileModel does the server work on its own
 * threads, and this panel copies the model's entries into its table whenever the model reports a
 * change. The command field, filter field, column headers and popup menu each start a model thread
 * or a background task through RemoteFileModel.runInThread, and an edited name becomes a move job
 * in the transfer queue. currentDir, set by loadDirectory, gates every menu action, and the popup
 * enables its items by the site's protocol each time it opens. The filter and the comparator are
 * replaced, never changed in place, and handed to new search and sort threads.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The remote panel: one site's folder through RemoteFileModel, with the path, a command field, a
 * name filter, sortable columns and the popup menu of the model's tasks.
 */
public class SessionTask extends SourceTab {

	/**
	 * When set and still listed, this entry's row is selected again after each refresh.
	 */
	public FtpFile selectedNode = null;
	public final RemoteFileModel model;
	/**
	 * The site entry this panel connects to; its site settings decide which menu items are
	 * enabled.
	 */
	private final FtpFile site;
	private final JTextField commandField = new JTextField();
	private final JTextField filterField = new JTextField(8);
	private final JLabel status = new JLabel(" ");
	/**
	 * Written on the event thread and read through accepts, which may run on the model's threads,
	 * hence volatile.
	 */
	private volatile WildcardMatcher filter = null;
	/**
	 * Starts with field 0, ascending; sortBy replaces it with a new comparator.
	 */
	private FileEntryComparator comparator = new FileEntryComparator(0, true);
	private FileTableCellEditor nameEditor;

	public SessionTask(FtpFile site) {
		super(false);
		this.site = site;
		this.model = new RemoteFileModel(this, comparator);
		// Makes this panel's model the registry's current file model.
		SiteRegistry.getInstance().fileModels.current = model;
		// Any change to the model, whatever its kind, rebuilds the table on the event thread
		// through showModel.
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}

			public void contentsChanged(ListDataEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showModel();
					}
				});
			}
		});
		JPanel bottom = new JPanel(new BorderLayout(4, 0));
		bottom.add(new JLabel(MessageTranslator.translate("Command") + " "), BorderLayout.WEST);
		bottom.add(commandField, BorderLayout.CENTER);
		JPanel right = new JPanel(new BorderLayout(4, 0));
		right.add(new JLabel(MessageTranslator.translate("Filter")), BorderLayout.WEST);
		right.add(filterField, BorderLayout.CENTER);
		JButton abort = new JButton(MessageTranslator.translate("Abort"));
		right.add(abort, BorderLayout.EAST);
		bottom.add(right, BorderLayout.EAST);
		bottom.add(status, BorderLayout.SOUTH);
		add(bottom, BorderLayout.SOUTH);
		abort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				model.abortConnect();
			}
		});
		commandField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String command = commandField.getText();
				// The field is cleared before the command runs, so it is ready for the next one.
				commandField.setText("");
				model.executeCommand(command, true);
			}
		});
		filterField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFilter(filterField.getText().trim());
			}
		});
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The view index is converted to the model index, so sorting still uses the right
				// column after the user moves columns.
				sortBy(table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint())));
			}
		});
		addMenuItem("Refresh", new Runnable() {
			public void run() {
				model.reload(true);
			}
		});
		addMenuItem("New Folder...", new Runnable() {
			public void run() {
				String name = JOptionPane.showInputDialog(SessionTask.this, MessageTranslator.translate("Folder name"));
				if (name == null || name.trim().length() == 0)
					return;
				// The name is resolved against the shown folder and typed as a directory before a
				// MakeDirectoryTask creates it in the background.
				FtpFile target = FtpFile.resolveRelative((FtpFile) currentDir, name.trim());
				target.setType((short) FtpFile.DIRECTORY);
				TransferOptions attrs = new TransferOptions();
				attrs.name = name.trim();
				RemoteFileModel.runInThread(new MakeDirectoryTask(model, target, attrs));
			}
		});
		nameEditor = new FileTableCellEditor(table, null);
		table.getColumnModel().getColumn(FileTableModel.COLUMN_FILE_PATH).setCellEditor(nameEditor);
		// Enter in the name field ends editing, which passes the new text to the table's
		// setValueAt and so to rename.
		nameEditor.editor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameEditor.stopCellEditing();
			}
		});
		addMenuItem("Rename", new Runnable() {
			public void run() {
				int row = table.getSelectedRow();
				if (row < 0)
					return;
				// The editor is editable only for this one editCellAt call, so the name cannot be
				// edited except through Rename.
				nameEditor.editable = true;
				table.editCellAt(row, FileTableModel.COLUMN_FILE_PATH);
				nameEditor.editable = false;
				nameEditor.editor.requestFocus();
			}
		});
		addMenuItem("Raw Listing", new Runnable() {
			public void run() {
				RemoteFileModel.runInThread(new RawListTask(model, (FtpFile) currentDir));
			}
		});
		addMenuItem("Move To...", new Runnable() {
			public void run() {
				List<FileEntry> sources = getSelectedEntries();
				// With nothing selected no prompt is shown and path stays null. The prompt is
				// prefilled with the shown folder's path.
				String path = sources.isEmpty() ? null : JOptionPane.showInputDialog(SessionTask.this,
						MessageTranslator.translate("Move to folder"), currentDir.getPath());
				if (path == null || path.trim().length() == 0)
					return;
				FtpFile target = FtpFile.resolveRelative((FtpFile) currentDir, path.trim());
				// One target per source, each the same folder.
				java.util.List targets = new java.util.ArrayList();
				for (int i = 0; i < sources.size(); i++)
					targets.add(target);
				model.moveFiles(sources, targets);
			}
		});
		addMenuItem("Download", new Runnable() {
			public void run() {
				enqueueSelection(SiteRegistry.getInstance().leftSourceTab);
			}
		});
		final JMenuItem delete = addMenuItem("Delete", new Runnable() {
			public void run() {
				List<FileEntry> sources = getSelectedEntries();
				// The prompt reads, for example, "Delete 3 item(s)?". Anything but OK cancels.
				if (sources.isEmpty() || JOptionPane.showConfirmDialog(SessionTask.this, MessageTranslator.translate("Delete") + " "
						+ sources.size() + " " + MessageTranslator.translate("item(s)") + "?", MessageTranslator.translate("Delete"),
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;
				ProgressDialog progress = new ProgressDialog(SiteRegistry.getInstance().mainFrame,
						MessageTranslator.translate("Delete"), MessageTranslator.translate("Delete"));
				progress.configure(false, true);
				progress.setVisible(true);
				// a folder's entries go before the folder
				TransferThread.startListing(SessionTask.this, sources, new ListingOptions() {
					public void process(FtpFile entry, TransferContext context) throws FtpException, IOException {
						context.session.delete(entry);
						context.session.logger.logSuccess("Deleted " + entry.getPath());
					}

					public boolean processesBeforeChildren() {
						return false;
					}

					public boolean useCache() {
						return false;
					}
				}, progress, true);
			}
		});
		final JMenuItem policy = addMenuItem("Bucket Policy", new Runnable() {
			public void run() {
				// Nothing happens at the root, where the path names no bucket.
				FtpFile target = selectedOrCurrent();
				if (S3Paths.getBucketName(target.getPath()) != null)
					RemoteFileModel.runInThread(new BucketPolicyTask(model, target, S3Paths.getBucketName(target.getPath())));
			}
		});
		final JMenuItem logging = addMenuItem("Bucket Logging...", new Runnable() {
			public void run() {
				String bucket = S3Paths.getBucketName(selectedOrCurrent().getPath());
				JCheckBox enabled = new JCheckBox(MessageTranslator.translate("Enable logging"), true);
				JTextField target = new JTextField(bucket);
				JTextField prefix = new JTextField("logs/");
				Object[] form = { enabled, MessageTranslator.translate("Target bucket"), target, MessageTranslator.translate("Target prefix"), prefix };
				// The bucket is checked first, so at the root the form is never shown.
				if (bucket != null && JOptionPane.showConfirmDialog(SessionTask.this, form, MessageTranslator.translate("Bucket Logging")
						+ " - " + bucket, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
					RemoteFileModel.runInThread(new SetLoggingTask(model, bucket,
							new LoggingConfig(target.getText().trim(), prefix.getText().trim()), enabled.isSelected()));
			}
		});
		final JMenuItem metadata = addMenuItem("Metadata...", new Runnable() {
			public void run() {
				List<FileEntry> sources = getSelectedEntries();
				MetadataDialog dialog = new MetadataDialog(SiteRegistry.getInstance().mainFrame);
				// With nothing selected the dialog is not shown, and transfers are queued only
				// when its metadata is non-null and non-empty.
				if (!sources.isEmpty())
					dialog.setVisible(true);
				if (dialog.metadata != null && !dialog.metadata.isEmpty())
					model.queueTransfers(sources, new java.util.HashMap(), dialog.metadata, true);
			}
		});
		final JMenuItem containerMetadata = addMenuItem("Container Metadata", new Runnable() {
			public void run() {
				final FtpFile target = selectedOrCurrent();
				RemoteFileModel.runInThread(new Runnable() {
					public void run() {
						FtpSession connection = model.lockNewSession(target, SessionTask.this);
						// When no session can be locked nothing runs, and unlockSession is reached
						// only after a successful lock.
						if (connection == null)
							return;
						try {
							org.jclouds.blobstore.domain.StorageMetadata m = connection.getContainerMetadata(target.getPath());
							// A null result is logged as an unavailable container instead of being
							// dereferenced.
							if (m == null)
								connection.logger.logError("Container is not available: " + target.getPath());
							else
								connection.logger.logSuccess("Container " + m.getName() + " metadata: " + m.getUserMetadata());
						} catch (Exception e) {
							connection.logger.logError(e.getMessage());
						} finally {
							model.unlockSession();
						}
					}
				});
			}
		});
		final JMenuItem cloudFront = addMenuItem("CloudFront Invalidate", new Runnable() {
			public void run() {
				// The selection is read twice: once to test that it is not empty and again for the
				// task.
				if (!getSelectedEntries().isEmpty())
					RemoteFileModel.runInThread(new DistributionTask(model, getSelectedEntries()));
			}
		});
		final JMenuItem restore = addMenuItem("Restore...", new Runnable() {
			public void run() {
				List<FileEntry> sources = getSelectedEntries();
				SourceTab local = SiteRegistry.getInstance().leftSourceTab;
				if (!sources.isEmpty())
					RemoteFileModel.calculateRestore(SessionTask.this, sources, currentDir, local.currentDir, SessionTask.this, local);
			}
		});
		popup.addSeparator();
		final JMenuItem invoke = addMenuItem("Invoke Action", new Runnable() {
			public void run() {
				RemoteFileModel.runInThread(new ActionTask(model));
			}
		});
		final JMenuItem group = addMenuItem("Apply Group Option", new Runnable() {
			public void run() {
				RemoteFileModel.runInThread(new ApplyOptionTask(model));
			}
		});
		final JMenuItem command = addMenuItem("Run Command", new Runnable() {
			public void run() {
				RemoteFileModel.runInThread(new RunCommandTask(model));
			}
		});
		popup.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Recomputed each time the popup opens. Invoke Action, Apply Group Option and Run
				// Command need protocol 6 or 7; the S3 items need an S3 site; Metadata needs S3 or
				// Cloud Files; Container Metadata needs Cloud Files; Delete follows the site's
				// isRoot.
				int protocol = ((FtpSite) SessionTask.this.site.getSite()).protocol;
				boolean siteCommands = protocol == FtpSite.FTP_SITE_COMMANDS || protocol == FtpSite.FTPS_SITE_COMMANDS;
				invoke.setEnabled(siteCommands);
				FtpSite site = (FtpSite) SessionTask.this.site.getSite();
				delete.setEnabled(site.isRoot());
				for (JMenuItem item : new JMenuItem[] { policy, logging, cloudFront, restore })
					item.setEnabled(site.isS3());
				metadata.setEnabled(site.isS3() || site.protocol == FtpSite.CLOUD_FILES);
				containerMetadata.setEnabled(site.protocol == FtpSite.CLOUD_FILES);
				group.setEnabled(siteCommands);
				command.setEnabled(siteCommands);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * The first selected entry, else the folder shown.
	 */
	private FtpFile selectedOrCurrent() {
		List<FileEntry> selected = getSelectedEntries();
		return (FtpFile) (selected.isEmpty() ? currentDir : selected.get(0));
	}

	/**
	 * The names are edited in place (FileTableCellEditor, only while Rename switches it on); a new
	 * name is queued as a rename job.
	 */
	@Override
	protected JTable createTable() {
		return new JTable(new FileTableModel(entries)) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == FileTableModel.COLUMN_FILE_PATH;
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				// The trimmed text goes to rename instead of being stored in the model; the queued
				// job carries out the change.
				rename((FtpFile) getValueAt(row, column), ((String) value).trim());
			}
		};
	}

	/**
	 * Queues the rename of entry to name, a path from the current folder (extension type 8).
	 */
	final void rename(FtpFile entry, String name) {
		// An empty name, or one equal to the current name, is ignored.
		if (name.length() == 0 || name.equals(entry.getName()))
			return;
		// The name is resolved from the shown folder: "a.txt" renamed to "old/a.txt" targets a.txt
		// inside the sub-folder old. The target copies the entry's type.
		FtpFile target = FtpFile.resolveRelative((FtpFile) currentDir, name);
		target.setType(entry.getType());
		TransferJob job = TransferJob.createByType(TransferJob.EXTENSION_TYPE_MOVE_TO);
		job.sourceSite = entry;
		job.sourceHost = this;
		job.targetSite = target;
		job.targetHost = this;
		SiteRegistry.getInstance().transferQueue.addItems(new Object[] { job });
	}

	private JMenuItem addMenuItem(String text, final Runnable action) {
		JMenuItem item = new JMenuItem(MessageTranslator.translate(text));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every action is ignored while no folder is shown, that is, before the first
				// directory is loaded.
				if (currentDir != null)
					action.run();
			}
		});
		popup.add(item);
		return item;
	}

	/**
	 * Connects to the site in the background, with retries, and shows its folder.
	 */
	public final void connect() {
		status.setText(MessageTranslator.translate("Connecting..."));
		// The thread is stored on the model before it starts.
		model.connectThread = model.new ConnectThread(site, this, true);
		model.connectThread.start();
	}

	/**
	 * Shows only the names that match the wildcard pattern; an empty one shows all.
	 */
	final void setFilter(String pattern) {
		// An empty pattern clears the filter, so accepts lets every name through. A new
		// SearchThread then applies the change.
		filter = pattern.length() == 0 ? null : new WildcardMatcher(pattern);
		model.searchThread = model.new SearchThread(0);
		model.searchThread.start();
	}

	final void sortBy(int column) {
		// Size maps to field 1, last modified to 3, storage class to 4, and every other column to
		// 0.
		int field = column == FileTableModel.COLUMN_SIZE ? 1
				: column == FileTableModel.COLUMN_LAST_MODIFIED ? 3
				: column == FileTableModel.COLUMN_STORAGE_CLASS ? 4 : 0;
		// Clicking the current sort field again flips the order, while a new field starts
		// ascending: two clicks on Size give field 1 ascending, then field 1 descending.
		comparator = new FileEntryComparator(field, comparator.sortField == field ? !comparator.ascending : true);
		model.comparator = comparator;
		model.sortThread = model.new SortThread(comparator, 0);
		model.sortThread.start();
	}

	private void showModel() {
		// Entries are rebuilt from scratch in model order, so the table follows the model's sort
		// and filter.
		entries.clear();
		for (int i = 0; i < model.getSize(); i++)
			entries.add((FileEntry) model.getElementAt(i));
		// Shows the item count in the status line.
		setBusy(false);
		if (selectedNode != null) {
			int row = entries.items.indexOf(selectedNode);
			if (row >= 0)
				table.setRowSelectionInterval(row, row);
		}
	}

	/**
	 * Whether the name passes the filter field's wildcard pattern.
	 */
	public final boolean accepts(String name) {
		WildcardMatcher f = filter;
		// The filter is copied once, so a concurrent setFilter cannot change it between the null
		// test and the match. With a filter set, a null name is rejected.
		return f == null || (name != null && f.matches(name));
	}

	public final boolean hasSession() {
		// True once a folder has been loaded.
		return currentDir != null;
	}

	/**
	 * Shows a folder of the site: from the server when refresh is set, else from the listing cache
	 * where it has the folder.
	 */
	public final void loadDirectory(final FtpFile dir, boolean refresh) {
		// currentDir is set at once, so the reload and the menu guard see the new folder, while
		// the path field is updated later on the event thread.
		currentDir = dir;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pathField.setText(dir.getPath());
			}
		});
		model.reload(refresh);
	}

	public final void notifyDirectoryChange(PropertyChangeEvent event) {
		model.propertyChange(event);
	}

	/**
	 * Changes to a folder through the server (ChdirCallback).
	 */
	public final void changeTo(FtpFile dir) {
		// Each change of folder runs on its own thread, through a ChdirCallback on the model.
		model.new CallbackThread(new ChdirCallback(model), dir, null).start();
	}

	public final void navigateTo(FtpFile dir) {
		changeTo(dir);
	}

	@Override
	public final void open(FileEntry dir) {
		// A remote entry is opened directly. Any other entry is resolved by its path against the
		// shown folder, and is ignored when no folder is shown.
		if (dir instanceof FtpFile)
			changeTo((FtpFile) dir);
		else if (currentDir != null)
			changeTo(FtpFile.resolveRelative((FtpFile) currentDir, dir.getPath()));
	}

	/**
	 * Busy while a listing is on its way.
	 */
	public final void setBusy(final boolean busy) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// When not busy, shows the model's current size, for example "12 item(s)".
				status.setText(busy ? MessageTranslator.translate("Loading...") : model.getSize() + " "
						+ MessageTranslator.translate("item(s)"));
			}
		});
	}
}
