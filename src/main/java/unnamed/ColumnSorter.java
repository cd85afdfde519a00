package unnamed;

/**
 * Which of the queue's columns a click on the header sorts by; the queue keeps its own order
 * when none is given.
 */
public final class ColumnSorter {
    private final int[] columns;

    public ColumnSorter(int[] columns) {
        this.columns = columns;
    }

    public boolean isSortable(int column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == column) {
                return true;
            }
        }
        return false;
    }
}
