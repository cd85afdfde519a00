/*
 * Supplies a PathFieldPanel as the in-place editor for file table cells.
 * getTableCellEditorComponent loads the cell value's name and icon into the one shared panel, and
 * getCellEditorValue reads the panel's text back when editing stops. Whether a click starts
 * editing depends only on the editable flag.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static Log log = LogFactory.getLog(FileTableCellEditor.class);

	PathFieldPanel editor = null;

	boolean editable = false;

	public FileTableCellEditor(JTable table, FocusListener focusListener) {
		editor = new PathFieldPanel();
		LineBorder b = new LineBorder(table.getForeground(), 1);
		editor.setBorder(b);
		editor.addFocusListener(focusListener);
	}

	@Override
	public boolean isCellEditable(EventObject evt) {
		return editable; // just toggle editable mode
	}

	@Override
	public void cancelCellEditing() {
		// nothing to clean up
		this.fireEditingCanceled();
	}

	@Override
	public Object getCellEditorValue() {
		return editor.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Default text for any value; the FtpFile and FileEntry branches below overwrite it with
		// the bare file name.
		editor.setText(value != null ? value.toString() : "");
		// FtpFile is tested before FileEntry because an FtpFile is also a FileEntry and would
		// otherwise take the second branch.
		if (value instanceof FtpFile) {
			FtpFile f = (FtpFile) value;
			Icon ico = null;
			if (f.isDirectory()) {
				ico = SiteRegistry.getInstance().getIconProvider().getFolderIcon();
			} else {
				ico = SiteRegistry.getInstance().getIconProvider().getIconByName(f.getFileName());
			}
			editor.setIcon(ico);
			editor.setText(f.getFileName());
			// Selects the name without its extension, so typing replaces only the base name.
			editor.selectBaseName();

		} else if (value instanceof FileEntry) {
			FileEntry fe = (FileEntry) value;
			if (fe.isKnownType()) {
				editor.setIcon(SiteRegistry.getInstance().getIconProvider().getIconFor(fe));
				editor.setText(fe.getFileName());
				editor.selectBaseName();
			} else {
				// For an unknown type the text stays the toString() result from above and the icon
				// is not set.
				log.warn("Warning: Unknown File type!");
			}

		}
		return editor;
	}

}
