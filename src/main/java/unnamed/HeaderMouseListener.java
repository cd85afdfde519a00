package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/**
 * Clicks on the queue's column headers.
 */
public final class HeaderMouseListener extends MouseAdapter {
    private final JTableHeader header;
    private final ColumnSorter sorter;

    public HeaderMouseListener(JTableHeader header, ColumnSorter sorter) {
        this.header = header;
        this.sorter = sorter;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int column = header.columnAtPoint(e.getPoint());
        if (column >= 0 && sorter.isSortable(column)) {
            throw new UnsupportedOperationException("Sorting the queue by a column");
        }
    }
}
