/*
 * Adapts a SortedListModel of FileEntry to a read-only four-column table: path, last modified,
 * storage class and size. The model keeps no copy of the rows; every count and cell value is read
 * from the list on each call. It registers itself as the list's listener and turns list add,
 * remove and change events into the matching table events so the JTable stays in step. The
 * COLUMN_* indices must agree with the order of COLUMNS and COLUMN_WIDTH and with the cases in
 * getColumnClass and getValueAt.
 */
package unnamed;

import java.util.Comparator;
import java.util.Date;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;

/** FileTableModel serves as the model for the file display table. */
public final class FileTableModel extends DefaultTableModel implements ListDataListener {

	/** current files model */
	private SortedListModel<FileEntry> files = null;

	/************************************************************************************************************************
	 * Static Variables
	 ************************************************************************************************************************/

	/** file attributes */
	public static final String[] COLUMNS = { MessageTranslator.translate("Path"), MessageTranslator.translate("Last Modified"),
			MessageTranslator.translate("Storage Class"), MessageTranslator.translate("Size") };

	/** column width */
	public static final int[] COLUMN_WIDTH = { 350, 30, 40, 15 };

	/** column index for file path */
	public static final int COLUMN_FILE_PATH = 0;

	/** column index for last modified */
	public static final int COLUMN_LAST_MODIFIED = 1;

	/** column index for storage class */
	public static final int COLUMN_STORAGE_CLASS = 2;

	/** column index for file size */
	public static final int COLUMN_SIZE = 3;

	/** the files comparator */
	public static final Comparator<FileEntry> FILEX_COMPARATOR = new Comparator<FileEntry>() {
		@Override
		public final int compare(FileEntry o1, FileEntry o2) {
			// Case-sensitive String ordering, so "Zeta" sorts before "alpha"; a null label on o1
			// throws NullPointerException.
			return o1.getLabel().compareTo(o2.getLabel());
		}
	};

	/************************************************************************************************************************
	 * Instance Methods
	 ************************************************************************************************************************/

	/**
	 * constructor
	 * 
	 * @param files
	 *            the files to use in the model
	 */
	public FileTableModel(SortedListModel<FileEntry> files) {
		// The no-argument DefaultTableModel starts with zero rows and columns; its own data vector
		// goes unused because the row, column and value getters are overridden.
		super();
		this.files = files;
		// Without this registration the table would never hear of list changes and would show
		// stale rows.
		this.files.addListDataListener(this);
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public final int getRowCount() {
		// The DefaultTableModel constructor calls the overridden getRowCount before files is
		// assigned, so this check returns 0 in that call instead of throwing.
		if (files != null)
			return files.getSize();
		return 0;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public final int getColumnCount() {
		return COLUMNS.length;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public final String getColumnName(int column) {
		// Any column outside 0..3 throws ArrayIndexOutOfBoundsException.
		return COLUMNS[column];
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public final Class getColumnClass(int column) {
		// JTable picks the renderer and editor by this class; the storage class column falls to
		// the default and is treated as String.
		switch (column) {
		case COLUMN_FILE_PATH:
			return FileEntry.class;
		case COLUMN_LAST_MODIFIED:
			return Date.class;
		case COLUMN_SIZE:
			return Long.class;
		default:
			return String.class;
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public final Object getValueAt(int row, int column) {
		// The row must be below files.getSize(); the entry is fetched fresh on each call, so a
		// re-sorted list shows at once.
		FileEntry file = files.getElementAt(row);
		switch (column) {
		case COLUMN_FILE_PATH:
			return file;
		case COLUMN_LAST_MODIFIED:
			return file.getModifiedDate();
		case COLUMN_SIZE:
			// Directories return null so their size cell stays empty.
			if (file.isDirectory())
				return null;
			else
				return file.getSize();
		// Only FtpFile entries have an owner to show here; any other entry gives null.
		case COLUMN_STORAGE_CLASS:
			if (file instanceof FtpFile) {
				return ((FtpFile) file).getOwner();
			}
			return null;
		}

		// Reached only for a column index outside the four cases, which then gets the entry
		// itself.
		return file;
	}

	/**
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public final boolean isCellEditable(int row, int column) {
		// Returns false for every cell, so no row or column is editable through the model.
		return false;
	}

	/************************************************************************************************************************
	 * List Data Listener Methods
	 ************************************************************************************************************************/

	/**
	 * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
	 */
	@Override
	public final void contentsChanged(ListDataEvent listDataEvent) {
		// Signals a full data change rather than a row range, so the JTable rebuilds all rows.
		fireTableDataChanged();
	}

	/**
	 * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
	 */
	@Override
	public final void intervalAdded(ListDataEvent listDataEvent) {
		// The list's index range is inclusive and passes through unchanged; one item added at
		// position 5 gives rows 5 to 5.
		fireTableRowsInserted(listDataEvent.getIndex0(), listDataEvent.getIndex1());
	}

	/**
	 * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
	 */
	@Override
	public final void intervalRemoved(ListDataEvent listDataEvent) {
		fireTableRowsDeleted(listDataEvent.getIndex0(), listDataEvent.getIndex1());
	}
}
