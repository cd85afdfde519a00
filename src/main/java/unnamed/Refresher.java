package unnamed;

import javax.swing.SwingUtilities;

/**
 * Shows the queue's current content in its table and menus.
 */
public final class Refresher {

    public static void refresh() {
        final QueuePanel panel = SiteRegistry.getInstance().queuePanel;
        // There is nothing to show before the queue panel exists.
        if (panel == null) {
            return;
        }
        // The table and menus are changed only on the event thread, so refresh may be called from
        // any thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                panel.queueModel.fireTableDataChanged();
                panel.refreshActionStates();
            }
        });
    }
}
