/*
 * Shows a dialog listing files chosen for retrieval from archival storage classes, estimates the
 * retrieval fee, and lets the user pick restore tiers and how many days the restored copy stays
 * available. The constructor stores its inputs and stops early if there is no target directory.
 * Otherwise initComponents builds the layout and button handlers, then setupTable builds the file
 * table and computes the first summary. updateSummary runs again whenever a tier combo or the
 * table model changes. The restore button walks fileList and hands each entry to the task
 * callback, either as a plain transfer job or as GlacierRestoreSettings, then refreshes the
 * restore queue and closes the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The constructor's values are read by the button and summary handlers long after construction.
 * fileList is the same model the table shows and the remove action edits, so removing a row
 * changes what the restore button processes.
 */
@SuppressWarnings("serial")
public class RestoreDialog extends JDialog {
	
	private static Log log = LogFactory.getLog(RestoreDialog.class);
	
	/**
	 * Read only by the fee information label's click handler.
	 */
	private String pricingUrl = "https://aws.amazon.com/s3/pricing/";
	
	/**
	 * Indexed by glacierTierCombo's selection: 0 bulk, 1 standard, 2 expedited, the same order as
	 * RESTORE_S3_GLACIER_CLASS and glacierTierCode. updateSummary charges the retrieval rate per
	 * 1024³ bytes of file size and the request rate per thousand files.
	 */
	private static final double[] glacierRetrievalRates = {0.003, 0.01, 0.03};
	private static final double[] glacierRequestRates = {0.025, 0.05, 10.0};
	
	/**
	 * Two entries, indexed like deepArchiveTierLabels, so the deep archive combo never offers
	 * index 2.
	 */
	private static final double[] deepArchiveRetrievalRates = {0.003, 0.02};
	private static final double[] deepArchiveRequestRates = {0.025, 0.10};
	
	/**
	 * Built once when the class loads. Entry order must match the rate arrays, because
	 * updateSummary indexes both by the same combo selection.
	 */
	public static final String[] RESTORE_S3_GLACIER_CLASS = {
		MessageTranslator.translate("Bulk (available typically within 5-12 hours) - ${0} per GB", glacierRetrievalRates[0], glacierRequestRates[0]),
		MessageTranslator.translate("Standard (available typically within 3-5 hours) - ${0} per GB", glacierRetrievalRates[1], glacierRequestRates[1]),
		MessageTranslator.translate("Expedited (available typically within 1-5 minutes when retrieving less than 250MB) - ${0} per GB", glacierRetrievalRates[2], glacierRequestRates[2])};
	
	private static final String[] deepArchiveTierLabels = {
		MessageTranslator.translate("Bulk (available typically within 48 hours) - ${0} per GB", deepArchiveRetrievalRates[0], deepArchiveRequestRates[0]),
		MessageTranslator.translate("Standard (available typically within 12 hours) - ${0} per GB", deepArchiveRetrievalRates[1], deepArchiveRequestRates[1])
	};
	
	/**
	 * The restore handler iterates this list at click time, so rows removed through the table are
	 * not restored.
	 */
	private final SortedListModel<FileObject> fileList;
	private JTable fileTable;

	JPopupMenu popupMenu = null;

	private FileObject sourceRoot;
	private FileObject targetDirectory;
	private FolderHandle sourceSettings;
	private FolderHandle targetSettings;
	private ArchiveRequest restoreOptions;
	
	/**
	 * One instance, reused by every popup menu that PopupMouseHandler builds.
	 */
	RemoveSelectionAction removeAction = new RemoveSelectionAction();

	private JButton cancelButton;
	private JButton restoreButton;
	private JComboBox glacierTierCombo;
	private JComboBox deepArchiveTierCombo;
	private JLabel availabilityDaysLabel;
	private JLabel daysUnitLabel;
	private JLabel feeInfoLabel;
	private JLabel summaryLabel;
	private JLabel targetDirectoryLabel;
	private JLabel glacierTierLabel;
	private JLabel deepArchiveTierLabel;
	private JLabel headerLabel;
	private DescriptionTextArea noteArea;
	private JPanel buttonPanel;
	private JPanel contentPanel;
	private JPanel centerPanel;
	private JPanel tablePanel;
	private JPanel northPanel;
	private JPanel optionsPanel;
	private JPanel headerPanel;
	private JScrollPane tableScrollPane;
	private JSeparator headerSeparator;
	private JSpinner daysSpinner;

	public RestoreDialog(Frame mainWindow, SortedListModel<FileObject> fileList,
			FileObject source, FileObject target, FolderHandle sourceSettings,
			FolderHandle targetSettings, ArchiveRequest restoreOptions) {
		super(mainWindow);
		
		this.fileList = fileList;
		this.sourceRoot = source;
		this.targetDirectory = target;
		this.sourceSettings = sourceSettings;
		this.targetSettings = targetSettings;
		this.restoreOptions = restoreOptions;
		
		// Without a target, the dialog is disposed before any component is built, and the caller
		// still gets a constructed but empty dialog.
		if (targetDirectory == null) {
			JOptionPane.showMessageDialog(mainWindow, MessageTranslator.translate("Please choose a target directory on the other panel"));
			dispose();
			return;
		}
		
		initComponents();
		
		DialogCentering.center(mainWindow, this);
	}

	/**
	 * Builds the layout and installs the fee link and both button handlers. It calls pack, and
	 * only then setupTable, which fills the scroll pane and computes the first summary.
	 */
	private void initComponents() {
		contentPanel = new JPanel();
		headerPanel = new JPanel();
		headerLabel = new JLabel();
		noteArea = new DescriptionTextArea();
		headerSeparator = new JSeparator();
		centerPanel = new JPanel();
		tablePanel = new JPanel();
		tableScrollPane = new JScrollPane();
		optionsPanel = new JPanel();
		availabilityDaysLabel = new JLabel();
		daysSpinner = new JSpinner();
		daysUnitLabel = new JLabel();
		glacierTierLabel = new JLabel();
		glacierTierCombo = new JComboBox();
		deepArchiveTierLabel = new JLabel();
		deepArchiveTierCombo = new JComboBox();
		summaryLabel = new JLabel();
		targetDirectoryLabel = new JLabel();
		northPanel = new JPanel();
		buttonPanel = new JPanel();
		feeInfoLabel = new JLabel();
		restoreButton = new JButton();
		cancelButton = new JButton();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ResourceBundle bundle;

		//======== contentPanel ========
		{
			contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			contentPanel.setLayout(new BorderLayout());

			//======== headerPanel ========
			{
				headerPanel.setLayout(new BorderLayout());

				//---- headerLabel ----
				headerLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
				// Every label below, including those in the button panel outside this block,
				// reuses this bundle, so this assignment must run before them.
				bundle = ResourceBundle.getBundle("resources/bundle/strings");
				headerLabel.setText(bundle.getString("Restore_and_Download"));
				headerPanel.add(headerLabel, BorderLayout.NORTH);

				//---- noteArea ----
				noteArea.setColumns(20);
				noteArea.setRows(3);
				noteArea.setText(bundle.getString("Restore_file(s)_from_Glacier"));
				headerPanel.add(noteArea, BorderLayout.CENTER);
				headerPanel.add(headerSeparator, BorderLayout.PAGE_END);
			}
			contentPanel.add(headerPanel, BorderLayout.NORTH);

			//======== centerPanel ========
			{
				centerPanel.setLayout(new BorderLayout());

				//======== tablePanel ========
				{
					tablePanel.setPreferredSize(new Dimension(600, 200));
					tablePanel.setLayout(new BorderLayout());
					tablePanel.add(tableScrollPane, BorderLayout.CENTER);
				}
				centerPanel.add(tablePanel, BorderLayout.CENTER);

				//======== optionsPanel ========
				{
					// The grid rows used are 0 for the target, 1 for the days label, 3 for the
					// spinner, 8 and 9 for the glacier tier, 10 and 21 for the deep archive tier,
					// and 22 for the summary. Empty rows take no space, so only their relative
					// order matters.
					optionsPanel.setLayout(new GridBagLayout());

					//---- availabilityDaysLabel ----
					availabilityDaysLabel.setText(bundle.getString("Number_of_days_the_restored_copy_is_available"));
					GridBagConstraints gbc_availabilityDaysLabel = new GridBagConstraints();
					gbc_availabilityDaysLabel.gridx = 0;
					gbc_availabilityDaysLabel.gridy = 1;
					gbc_availabilityDaysLabel.gridwidth = 4;
					gbc_availabilityDaysLabel.anchor = GridBagConstraints.WEST;
					gbc_availabilityDaysLabel.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(availabilityDaysLabel, gbc_availabilityDaysLabel);

					//---- daysSpinner ----
					daysSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(2), Integer.valueOf(1), null, Integer.valueOf(1)));
					daysSpinner.setPreferredSize(new Dimension(50, 26));
					GridBagConstraints gbc_daysSpinner = new GridBagConstraints();
					gbc_daysSpinner.gridx = 0;
					gbc_daysSpinner.gridy = 3;
					gbc_daysSpinner.anchor = GridBagConstraints.WEST;
					gbc_daysSpinner.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(daysSpinner, gbc_daysSpinner);

					//---- daysUnitLabel ----
					daysUnitLabel.setText(bundle.getString("Days"));
					GridBagConstraints gbc_daysUnitLabel = new GridBagConstraints();
					gbc_daysUnitLabel.gridx = 1;
					gbc_daysUnitLabel.gridy = 3;
					gbc_daysUnitLabel.gridwidth = 3;
					gbc_daysUnitLabel.anchor = GridBagConstraints.WEST;
					optionsPanel.add(daysUnitLabel, gbc_daysUnitLabel);

					//---- glacierTierLabel ----
					glacierTierLabel.setText(bundle.getString("Choose_restore_retrieve_tier_for_files_with_GLACIER_storage_class"));
					GridBagConstraints gbc_glacierTierLabel = new GridBagConstraints();
					gbc_glacierTierLabel.gridx = 0;
					gbc_glacierTierLabel.gridy = 8;
					gbc_glacierTierLabel.gridwidth = 4;
					gbc_glacierTierLabel.anchor = GridBagConstraints.LINE_START;
					gbc_glacierTierLabel.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(glacierTierLabel, gbc_glacierTierLabel);

					//---- glacierTierCombo ----
					glacierTierCombo.setModel(new DefaultComboBoxModel(RESTORE_S3_GLACIER_CLASS));
					// Recomputes the fee when the tier changes, since updateSummary picks its
					// glacier rates by this combo's index.
					glacierTierCombo.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							updateSummary();
						}
					});
					GridBagConstraints gbc_glacierTierCombo = new GridBagConstraints();
					gbc_glacierTierCombo.gridx = 0;
					gbc_glacierTierCombo.gridy = 9;
					gbc_glacierTierCombo.gridwidth = 5;
					gbc_glacierTierCombo.fill = GridBagConstraints.HORIZONTAL;
					gbc_glacierTierCombo.anchor = GridBagConstraints.LINE_START;
					gbc_glacierTierCombo.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(glacierTierCombo, gbc_glacierTierCombo);

					//---- deepArchiveTierLabel ----
					deepArchiveTierLabel.setText(bundle.getString("Choose_restore_retrieve_tier_for_files_with_DEEP_ARCHIVE_storage_class"));
					GridBagConstraints gbc_deepArchiveTierLabel = new GridBagConstraints();
					gbc_deepArchiveTierLabel.gridx = 0;
					gbc_deepArchiveTierLabel.gridy = 10;
					gbc_deepArchiveTierLabel.gridwidth = 5;
					gbc_deepArchiveTierLabel.anchor = GridBagConstraints.LINE_START;
					gbc_deepArchiveTierLabel.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(deepArchiveTierLabel, gbc_deepArchiveTierLabel);

					//---- deepArchiveTierCombo ----
					deepArchiveTierCombo.setModel(new DefaultComboBoxModel(deepArchiveTierLabels));
					// Same recompute for deep archive entries, whose rates are picked by this
					// combo's index.
					deepArchiveTierCombo.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							updateSummary();
						}
					});
					GridBagConstraints gbc_deepArchiveTierCombo = new GridBagConstraints();
					gbc_deepArchiveTierCombo.gridx = 0;
					gbc_deepArchiveTierCombo.gridy = 21;
					gbc_deepArchiveTierCombo.gridwidth = 5;
					gbc_deepArchiveTierCombo.fill = GridBagConstraints.HORIZONTAL;
					gbc_deepArchiveTierCombo.anchor = GridBagConstraints.LINE_START;
					gbc_deepArchiveTierCombo.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(deepArchiveTierCombo, gbc_deepArchiveTierCombo);

					//---- summaryLabel ----
					summaryLabel.setText(bundle.getString("Restore"));
					GridBagConstraints gbc_summaryLabel = new GridBagConstraints();
					gbc_summaryLabel.gridx = 0;
					gbc_summaryLabel.gridy = 22;
					gbc_summaryLabel.gridwidth = 2;
					gbc_summaryLabel.anchor = GridBagConstraints.LINE_START;
					gbc_summaryLabel.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(summaryLabel, gbc_summaryLabel);

					//---- targetDirectoryLabel ----
					targetDirectoryLabel.setText(bundle.getString("Target_directory"));
					GridBagConstraints gbc_targetDirectoryLabel = new GridBagConstraints();
					gbc_targetDirectoryLabel.gridx = 0;
					gbc_targetDirectoryLabel.gridy = 0;
					gbc_targetDirectoryLabel.gridwidth = 4;
					gbc_targetDirectoryLabel.fill = GridBagConstraints.HORIZONTAL;
					gbc_targetDirectoryLabel.anchor = GridBagConstraints.LINE_START;
					gbc_targetDirectoryLabel.insets = new Insets(3, 3, 3, 3);
					optionsPanel.add(targetDirectoryLabel, gbc_targetDirectoryLabel);
				}
				centerPanel.add(optionsPanel, BorderLayout.SOUTH);

				//======== northPanel ========
				{
					northPanel.setLayout(new BorderLayout());
				}
				centerPanel.add(northPanel, BorderLayout.NORTH);
			}
			contentPanel.add(centerPanel, BorderLayout.CENTER);
		}
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		//======== buttonPanel ========
		{

			//---- feeInfoLabel ----
			feeInfoLabel.setForeground(Color.blue);
			feeInfoLabel.setText(bundle.getString("More_information_about_Glacier_fees"));
			// A click anywhere on the label opens the pricing page through DisplayUtils.
			feeInfoLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					DisplayUtils.openUrl(pricingUrl);
				}
			});
			buttonPanel.add(feeInfoLabel);

			//---- restoreButton ----
			restoreButton.setText(bundle.getString("Restore_and_Download"));
			restoreButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each entry leads to exactly one onResult call, whether it carries a job,
					// settings or null.
					TaskCallback taskCallback = AppConstants.getInstance().taskCallback;
					ServerInfo serverInfo = (ServerInfo) sourceRoot.getSite();
					for (int i = 0; i < fileList.getSize(); i++) {
						FtpFile entry = (FtpFile) fileList.getElementAt(i);
						// An entry needs a restore when the whole server is a vault, or when
						// GlacierStorage reports its owner value as archived.
						boolean restoreRequired = serverInfo.isGlacier() || GlacierStorage.isArchived(entry.getOwner());
						// Zero-byte files skip the restore unless the request is locked. For
						// example, an unlocked empty GLACIER entry becomes a plain transfer job,
						// while a locked one still goes through restore settings.
						if ((!restoreOptions.locked && entry.getSize() == 0L) || !restoreRequired) {
							taskCallback.onResult(new Object[]{
									DialogCentering.createJob(entry, sourceSettings, FileObject.of(entry, sourceRoot, targetDirectory),
											targetSettings, restoreOptions)
							});
						} else {
							GlacierRestoreSettings settings = new GlacierRestoreSettings();
							// When the source is a Glacier vault and the request is locked, the restored copy
							// goes under the server's local root, using a name parsed from the raw
							// listing, instead of the chosen target directory. A name that cannot
							// be parsed, or that resolves outside the local root, is logged and
							// leaves settings null.
							if (serverInfo.isGlacier() && restoreOptions.locked) {
								File sourceDir = PathUtils.toFile(serverInfo.getLocalRoot());
								String downloadFileName = GlacierClient.resolveKey(entry.getRawListing());
								if (downloadFileName == null) {
									log.error("Failed to parse vaule for file: " + entry.getRawListing());
									settings = null;
								} else if (!isWithinDirectory(sourceDir, downloadFileName)) {
									log.error("File name outside of local root for file: " + entry.getRawListing());
									settings = null;
								} else {
									settings.sourceSite = entry;
									settings.sourceHost = sourceSettings;
									settings.targetSite = FileObject.of(FileJoiner.join(sourceDir, downloadFileName));
									settings.targetHost = targetSettings;
									settings.storageClass = "GLACIER";
									settings.ignoreRetrieval = true;
									// Under a locked request, setupTable disables this combo at
									// index 1, so this yields the standard tier code.
									settings.tier = glacierTierCode(glacierTierCombo.getSelectedIndex());
									settings.overwritePolicy = 1;
								}
							} else {
								settings.sourceSite = entry;
								settings.sourceHost = sourceSettings;
								settings.targetSite = FileObject.of(entry, sourceRoot, targetDirectory);
								settings.targetHost = targetSettings;
								// Reads the spinner even when updateSummary has hidden it.
								settings.setRestoreDays(((Integer) daysSpinner.getModel().getValue()).intValue());
								// For vault sources every entry is treated as GLACIER whatever its
								// owner value. Otherwise the entry's owner value is used as the
								// storage class, and only GLACIER and DEEP_ARCHIVE get a tier.
								if (serverInfo.isGlacier()) {
									settings.storageClass = "GLACIER";
								} else {
									settings.storageClass = entry.getOwner();
								}
								// A non-vault entry whose owner value is neither class gets no
								// tier set here.
								if ("GLACIER".equals(settings.storageClass)) {
									settings.tier = glacierTierCode(glacierTierCombo.getSelectedIndex());
								} else if ("DEEP_ARCHIVE".equals(settings.storageClass)) {
									// The deep archive combo has only two entries, so this can
									// only produce the bulk or standard code.
									settings.tier = glacierTierCode(deepArchiveTierCombo.getSelectedIndex());
								}
							}
							// a file whose key could not be resolved is still handed on, as null
							if (settings != null) {
								settings.useFxp = restoreOptions.isRecursive();
							}
							taskCallback.onResult(new Object[]{settings});
						}
					}
					// Runs once after every entry has been handed on. The queue view is refreshed
					// and the dialog closes, so no entry is submitted twice.
					AppConstants.getInstance().restoreQueue.get().refresh();
					dispose();
				}
			});
			buttonPanel.add(restoreButton);

			//---- cancelButton ----
			cancelButton.setText(bundle.getString("cancel"));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttonPanel.add(cancelButton);
		}
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		
		setupTable();
	}

	/**
	 * Runs after pack and finishes what the layout left undone: the target path text, the default
	 * tiers, the table with its listeners, and the first summary.
	 */
	private void setupTable() {
		
		// The label then reads the bundle text, a colon and the target path.
		targetDirectoryLabel.setText(targetDirectoryLabel.getText() + ": " + targetDirectory.getPath());
		
		// Moving from the default first entry to standard fires the combo listener, so
		// updateSummary already runs here. It reads only the combos and fileList, never fileTable,
		// so it works before the table exists.
		glacierTierCombo.setSelectedIndex(1);
		if (restoreOptions.locked) {
			glacierTierCombo.setEnabled(false);
		}

		// Deep archive also defaults to standard.
		deepArchiveTierCombo.setSelectedIndex(1);

		// The table model wraps the same list the restore handler reads, so the table and the
		// submitted entries stay in step.
		FileTableModel tableModel = new FileTableModel((SortedListModel) fileList);
		fileTable = new JTable(tableModel);
		
		TableRowSorter sorter = new TableRowSorter(tableModel);
		sorter.setComparator(0, FileTableModel.FILEX_COMPARATOR);
		fileTable.setRowSorter(sorter);
		fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		
		TableColumnModel columnModel = fileTable.getColumnModel();
		columnModel.setColumnMargin(0);
		// COLUMN_WIDTH needs at least as many entries as the column model has columns.
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			column.setPreferredWidth(FileTableModel.COLUMN_WIDTH[i]);
		}
		
		fileTable.setFont(AppSettings.getInstance().getTableFont());
		Font font = fileTable.getFont();
		// Rows are at least 19 pixels tall. For example, a 12-point font gives max(12,17)+2 = 19,
		// and a 20-point font gives 22.
		int rowHeight = Math.max(font.getSize(), 17) + 2;
		fileTable.setRowHeight(rowHeight);
		fileTable.setRowMargin(0);
		fileTable.setComponentOrientation(AppConstants.getInstance().getMainComponent().getComponentOrientation());
		fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		fileTable.setShowGrid(false);

		JTableHeader tableHeader = fileTable.getTableHeader();
		tableHeader.setReorderingAllowed(false);

		FileTableCellRenderer cellRenderer = new FileTableCellRenderer();
		// Renderers are keyed by column class, so columns that share a class simply set the same
		// renderer again. Every column ends up drawn by cellRenderer.
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			fileTable.setDefaultRenderer(fileTable.getModel().getColumnClass(i), cellRenderer);
		}
		
		tableScrollPane.getViewport().add(fileTable);
		tableScrollPane.getViewport().setBackground(AppSettings.getInstance().getTableBackground());
		
		// Removing rows through the popup changes the model, which refreshes the counts and the
		// fee.
		tableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				updateSummary();
			}
		});

		// Single-interval selection keeps the rows picked for removal one contiguous run in the
		// view.
		ListSelectionModel selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		fileTable.setSelectionModel(selectionModel);
		
		// Registered on the scroll pane as well, so the menu also opens over the empty area below
		// the rows.
		PopupMouseHandler mouseHandler = new PopupMouseHandler();
		fileTable.addMouseListener(mouseHandler);
		tableScrollPane.addMouseListener(mouseHandler);
		
		updateSummary();
	}

	/**
	 * Recomputes the totals and component visibility from scratch on every call. Both combos must
	 * have a selection, since their indices pick the rates.
	 */
	private void updateSummary() {
		int index = glacierTierCombo.getSelectedIndex();
		double glacierRetrievalRate = glacierRetrievalRates[index];
		double glacierRequestRate = glacierRequestRates[index];
		
		index = deepArchiveTierCombo.getSelectedIndex();
		double deepArchiveRetrievalRate = deepArchiveRetrievalRates[index];
		double deepArchiveRequestRate = deepArchiveRequestRates[index];
		
		double totalFee = 0;
		long totalFileSize = 0;
		int totalFileCount = 0;

		long archivedFileSize = 0;
		int archivedFileCount = 0;
		
		boolean glacierRequired = false;
		boolean deepArchiveRequired = false;
		
		boolean restoreEnabled = false;
		
		ServerInfo serverInfo = (ServerInfo) sourceRoot.getSite();
		for (int i = 0; i < fileList.items.size(); i++) {
			FtpFile entry = (FtpFile) fileList.getElementAt(i);
			totalFileSize += entry.getSize();
			totalFileCount++;
			
			// On a vault source every entry is billed at the glacier rates, whatever its owner
			// value.
			if (serverInfo.isGlacier()) {
				// The fee for each file is its size times the retrieval rate over 1024³ bytes,
				// plus the request rate over 1000. For example, a 2 GiB file at standard costs 2 ×
				// 0.01 + 0.05/1000 = 0.02005, which the summary shows as 0.02.
				totalFee += entry.getSize() * glacierRetrievalRate / (1024L * 1024 * 1024);
				totalFee += glacierRequestRate * 1 / 1000d;

				archivedFileSize += entry.getSize();
				archivedFileCount++;
				
				glacierRequired = true;
				restoreEnabled = true;
				// On vault sources every file counts as glacier and enables the restore path, so the
				// owner checks below are skipped.
				continue;
			}

			if ("GLACIER".equals(entry.getOwner())) {
				totalFee += entry.getSize() * glacierRetrievalRate / (1024L * 1024 * 1024);
				totalFee += glacierRequestRate * 1 / 1000d;

				archivedFileSize += entry.getSize();
				archivedFileCount++;
				
				glacierRequired = true;
				continue;
			}
			
			// Entries of any other class add to the total size and count but not to the fee or the
			// archived figures.
			if ("DEEP_ARCHIVE".equals(entry.getOwner())) {
				totalFee += entry.getSize() * deepArchiveRetrievalRate / (1024L * 1024 * 1024);
				totalFee += deepArchiveRequestRate * 1 / 1000d;

				archivedFileSize += entry.getSize();
				archivedFileCount++;
				
				deepArchiveRequired = true;
				continue;
			}
		}
		
		// Each tier chooser appears only when at least one entry needs that class.
		glacierTierLabel.setVisible(glacierRequired);
		glacierTierCombo.setVisible(glacierRequired);

		deepArchiveTierLabel.setVisible(deepArchiveRequired);
		deepArchiveTierCombo.setVisible(deepArchiveRequired);

		// The days option is shown only when something needs a restore and the source is not a
		// vault. Vault sources set restoreEnabled.
		daysSpinner.setVisible(!restoreEnabled && (glacierRequired || deepArchiveRequired));
		availabilityDaysLabel.setVisible(!restoreEnabled && (glacierRequired || deepArchiveRequired));
		daysUnitLabel.setVisible(!restoreEnabled && (glacierRequired || deepArchiveRequired));

		// The arguments are, in order: archived count, total count, archived size, total size, and
		// the fee rounded to two decimals.
		summaryLabel.setText(MessageTranslator.translate("Restore_summary", Integer.valueOf(archivedFileCount), Integer
				.valueOf(totalFileCount), SizeFormatter.format(archivedFileSize), SizeFormatter.format(totalFileSize),
				String.format("%.2f", Double.valueOf(totalFee))));
	}

	/**
	 * Maps a combo index to a TransferJob tier constant: 0 is bulk, 1 standard and 2 expedited.
	 * Any other index, including -1 for no selection, throws IllegalArgumentException. Both tier
	 * combos use it.
	 */
	public static short glacierTierCode(int index) {
		short code = -1;
		switch (index) {
			case 0 :
				code = TransferJob.GLACIER_RETRIEVE_TIER_BULK;
				break;
			case 1 :
				code = TransferJob.GLACIER_RETRIEVE_TIER_STANDARD;
				break;
			case 2 :
				code = TransferJob.GLACIER_RETRIEVE_TIER_EXPEDITED;
				break;
			default :
				throw new IllegalArgumentException("Invalid Glacier Tier choice: " + index);
		}
		return code;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links, so a name like "../x" is judged by
	 * where it really lands, not by its text.
	 */
	private static boolean isWithinDirectory(File dir, String name) {
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// The trailing separator stops a sibling such as "/root2/file" from matching the base
			// "/root". It also means a name that resolves to the directory itself returns false.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	// ======================================================================
	// RestoreDialog.RemoveSelectionAction
	// ======================================================================
	public final class RemoveSelectionAction extends BaseAction {
		
		protected RemoveSelectionAction() {
			super(MessageTranslator.translate("Remove Selection"), null, MessageTranslator.translate("Remove Selection"), null, null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Selected rows are view indices. The sorter may reorder rows, so each one is
			// converted to its position in fileList.
			int[] selection = fileTable.getSelectedRows();
			int[] modelIndices = new int[selection.length];
			
			for (int i = 0; i < selection.length; i++) {
				modelIndices[i] = fileTable.convertRowIndexToModel(selection[i]);
			}
			// Sorting puts the model indices in ascending order, which view order does not
			// guarantee once the table is sorted.
			Arrays.sort(modelIndices);

			fileList.removeIndices(modelIndices);
		}
	}

	// ======================================================================
	// RestoreDialog.PopupMouseHandler
	// ======================================================================
	final class PopupMouseHandler extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/**
		 * Checked on both press and release, because platforms differ on which of the two mouse
		 * events is the popup trigger.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				fileTable.requestFocus();
				
				// A new menu is built on each trigger and kept in the field; each holds the shared
				// removeAction.
				popupMenu = new JPopupMenu();
				popupMenu.add(removeAction);
				
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
