package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * The queue's table; a row's tooltip is its item's full description.
 */
public class QueueTable extends JTable {

    public QueueTable(TaskCallback model) {
        super(model);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // rowAtPoint gives -1 away from any row. A null item shows no tooltip.
        TransferJob item = ((TaskCallback) getModel()).getItem(rowAtPoint(e.getPoint()));
        return item == null ? null : item.describeFull();
    }
}
