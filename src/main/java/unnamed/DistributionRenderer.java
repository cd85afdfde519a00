package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cells of the distribution table, on the program's background, with the full text as tooltip.
 */
@SuppressWarnings("serial")
public final class DistributionRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected)
			setBackground(FtpConfig.instance().backgroundColor());
		setToolTipText(value == null ? null : value.toString());
		return this;
	}
}
