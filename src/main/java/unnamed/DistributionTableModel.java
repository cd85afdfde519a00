package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * CloudFront distributions as table rows: id, domain name, origin, enabled, comment.
 */
@SuppressWarnings("serial")
public final class DistributionTableModel extends AbstractTableModel {

	private static final String[] columnNames = { MessageTranslator.translate("Id"),
			MessageTranslator.translate("Domain Name"), MessageTranslator.translate("Origin"),
			MessageTranslator.translate("Enabled"), MessageTranslator.translate("Comment") };

	private List<Distribution> items = new ArrayList<Distribution>();

	public void setItems(List<Distribution> items) {
		this.items = new ArrayList<Distribution>(items);
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return items.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Distribution d = items.get(row);
		switch (column) {
			case 0 :
				return d.id;
			case 1 :
				return d.domainName;
			case 2 :
				return d.origin;
			case 3 :
				return d.enabled ? MessageTranslator.translate("Yes") : MessageTranslator.translate("No");
			default :
				return d.comment;
		}
	}
}
