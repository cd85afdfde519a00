package unnamed;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <b>FileTableCellRenderer</b> renders the cells of a file table.
 */
public final class FileTableCellRenderer extends DefaultTableCellRenderer {

	private boolean selected = false;

	/************************************************************************************************************************
	 * Instance Methods
	 ************************************************************************************************************************/

	/**
	 * Uses the cell text as tool tip.
	 * 
	 * @return The tool tip text
	 */
	@Override
	public final String getToolTipText() {
		return getText();
	}

	/**
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
	 *      Object, boolean, boolean, int, int)
	 */
	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// universal

		if (column == FileTableModel.COLUMN_LAST_MODIFIED || column == FileTableModel.COLUMN_SIZE)
			this.setHorizontalAlignment(SwingConstants.TRAILING);
		else
			this.setHorizontalAlignment(SwingConstants.LEADING);

		// The selection state is kept in a field because setValue reads it to leave the link
		// colour off selected rows.
		this.selected = table.isRowSelected(row);
		if (!this.selected) // alternate row colors
		{
			setForeground(table.getForeground());
			// Unselected rows alternate: even rows use the table background, odd rows the
			// configured stripe colour.
			setBackground(row % 2 == 0 ? table.getBackground() : FtpConfig.getInstance().getStripeColor());
		} else if (this.selected) {
			this.setForeground(table.getSelectionForeground());
			this.setBackground(table.getSelectionBackground());
		}
		this.setFont(FtpConfig.getInstance().getTableFont());

		if (column == FileTableModel.COLUMN_LAST_MODIFIED) { // dates

			this.setIcon(null);

			// A missing date shows "-- " or nothing depending on the display setting, not an empty
			// call to setValue.
			if (value == null) {
				if (DisplayUtils.useDashForEmpty())
					setText("-- ");
				else
					setText("");
			} else
				setValue(value);

		} else
			setValue(value);
		return this;
	}

	/**
	 * This method has to be overridden to handle the different content types
	 * 
	 * @param value
	 *            one of the possible values accepted (a file, a date or any other
	 *            object)
	 */
	@Override
	public final void setValue(Object value) {
		this.setIcon(null);
		if (value == null) { // empty string it
			setText("");
		} else if (value instanceof FtpFile) { // get file icon

			FtpFile f = (FtpFile) value;
			String name = f.getLabel();

			if (f.isBucket()) {
				SiteSettings site = f.getSite();
				if (site.showLinkTarget) {
					// For a bucket with link targets shown, the raw listing is appended after "
					// ---> ", coloured only when the row is not selected.
					name = name + " ---> " + f.getRawListing();
					if (!this.selected)
						this.setForeground(FtpConfig.getInstance().getLinkForeground());
				}
			}
			this.setText(name);
			this.setIcon(SiteRegistry.getInstance().getIconProvider().getIconFor((FileEntry) value));
		} else if (value instanceof FileEntry) {
			FileEntry fe = (FileEntry) value;
			String fileName = fe.getLabel();
			// A null or empty label falls back to the entry's path.
			if (fileName == null || fileName.equals(""))
				fileName = fe.getPath();
			this.setText(fileName);
			this.setIcon(SiteRegistry.getInstance().getIconProvider().getIconFor((FileEntry) value));

		} else if (value instanceof Date) { // format date
			this.setText(FtpConfig.getInstance().getDateFull().format((Date) value));
		} else if (value instanceof Long) {
			// The trailing space keeps right-aligned sizes off the cell edge.
			this.setText(SizeFormatter.format(((Long) value).longValue()) + " ");
		} else { // render as string
			super.setValue(value);
		}
	}
}
