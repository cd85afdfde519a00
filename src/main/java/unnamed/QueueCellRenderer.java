/*
 * Colors the queue table's text by the status of each row's job, which it looks up from the
 * table's model through TaskCallback.getItem.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the queue's cells: failed items in red, the running one in blue.
 */
public class QueueCellRenderer extends DefaultTableCellRenderer {
    private final QueueTable table;

    public QueueCellRenderer(QueueTable table) {
        this.table = table;
    }

    @Override
    public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row,
            int column) {
        super.getTableCellRendererComponent(t, value, selected, focus, row, column);
        TransferJob item = ((TaskCallback) table.getModel()).getItem(row);
        // Selected rows keep the selection colors set by the superclass. Other rows get a color on
        // every call, because one renderer component draws every cell and would otherwise keep the
        // previous row's color.
        if (!selected) {
            setForeground(item == null ? Color.BLACK
                    : item.status == TransferJob.STATUS_FAIL ? Color.RED
                    : item.status == TransferJob.STATUS_TRANSFERING ? Color.BLUE : Color.BLACK);
        }
        return this;
    }
}
