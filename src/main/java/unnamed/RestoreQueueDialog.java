/*
 * Offers the saved queue files in the data folder for restoring or deleting. findFiles lists the
 * files ending in either queue postfix, leaves out the recovery file of the current run (named by
 * its timestamp) and orders the rest. LoaderThread runs that search off the event thread, hands
 * the results to its callback, then queues the callback's run. The dialog calls findFiles itself
 * and keeps its file list and list model in step, removing the same index from both whenever a
 * file is deleted.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Lists the queues saved in the data folder (on exit, and the recovery files of earlier runs)
 * and restores the chosen ones into the queue, or deletes them.
 */
public final class RestoreQueueDialog extends JDialog {

    /**
     * Told the saved queues found; run is called on the event thread to show the dialog.
     */
    public interface LoadCallback extends Runnable {
        /**
         * Called on the loader thread before run is queued, so whatever it stores is set before
         * run executes.
         */
        void filesLoaded(List<FileEntry> files);
    }

    /**
     * Looks for saved queues other than this run's recovery file, then shows the dialog: always
     * when interactive, else only when there are some.
     */
    public static final class LoaderThread extends Thread {
        /**
         * The current run's timestamp; it names the recovery file that findFiles leaves out.
         */
        private final long timestamp;
        private final LoadCallback callback;
        /**
         * When true the dialog is shown even if no saved queue is found.
         */
        private final boolean interactive;

        public LoaderThread(long timestamp, LoadCallback callback, boolean interactive) {
            super("Saved queue loader");
            this.timestamp = timestamp;
            this.callback = callback;
            this.interactive = interactive;
        }

        @Override
        public void run() {
            List<File> found = findFiles(timestamp);
            List<FileEntry> files = new ArrayList<FileEntry>();
            for (File f : found) {
                files.add(FileEntry.fromFile(f));
            }
            callback.filesLoaded(files);
            // When not interactive and nothing is found, run is never queued and no dialog
            // appears; filesLoaded has still been called, with an empty list.
            if (interactive || !files.isEmpty()) {
                SwingUtilities.invokeLater(callback);
            }
        }
    }

    static List<File> findFiles(long timestamp) {
        // The recovery file of this run: a timestamp of 42 gives "42." followed by the recovery
        // postfix.
        final String own = timestamp + "." + QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX;
        File[] files = AppPaths.getDataDir().listFiles(new java.io.FileFilter() {
            public boolean accept(File f) {
                return f.isFile() && !f.getName().equals(own) && (f.getName().endsWith("." + QueuePanel.QUEUE_STORE_POSTFIX)
                        || f.getName().endsWith("." + QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX));
            }
        });
        // listFiles returns null when the folder is missing or unreadable, and that case is
        // treated as no files.
        List<File> rc = new ArrayList<File>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
        // File's natural order compares path strings, so the reversed order puts names whose
        // stamps have the same number of digits newest first.
        Collections.sort(rc, Collections.reverseOrder());
        return rc;
    }

    private static String label(File f) {
        String name = f.getName();
        // The filter ensures every name has a '.', so lastIndexOf never returns -1 here. The part
        // before the last dot is read as milliseconds since the epoch.
        String stamp = name.substring(0, name.lastIndexOf('.'));
        String kind = name.endsWith("." + QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX) ? MessageTranslator.translate("recovery")
                : MessageTranslator.translate("saved on exit");
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(stamp))) + " (" + kind + ")";
        } catch (NumberFormatException e) {
            return name;
        }
    }

    public RestoreQueueDialog(final QueuePanel panel) {
        super(SiteRegistry.getInstance().mainFrame, MessageTranslator.translate("Restore Queue"), true);
        // Uses the same exclusion as the loader, with this run's timestamp from TaskCallback.
        final List<File> files = findFiles(TaskCallback.timestamp());
        final DefaultListModel<String> model = new DefaultListModel<String>();
        for (File f : files) {
            model.addElement(label(f));
        }
        final JList<String> list = new JList<String>(model);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The first file, the newest by the ordering above, is preselected so Restore can be
        // pressed at once.
        if (!files.isEmpty()) {
            list.setSelectedIndex(0);
        }

        JPanel center = new JPanel(new BorderLayout(4, 4));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel(files.isEmpty() ? MessageTranslator.translate("No saved queue is found.")
                : MessageTranslator.translate("Saved queues") + ":"), BorderLayout.NORTH);
        center.add(new JScrollPane(list), BorderLayout.CENTER);

        JButton restore = new JButton(MessageTranslator.translate("Restore"));
        restore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = list.getSelectedIndices();
                // getSelectedIndices is ascending, and walking it backwards means a removal never
                // shifts an index still to be handled. With {1, 3} selected, row 3 goes first and
                // index 1 still points at the right file.
                for (int i = selected.length - 1; i >= 0; i--) {
                    File f = files.get(selected[i]);
                    panel.loadQueue(FileEntry.fromFile(f));
                    // Its items are in the queue now, which is saved again on exit; a file with
                    // items of sites not open now is kept for a run that opens them.
                    if (panel.queueModel.leftOut == 0 && f.delete()) {
                        // A row leaves both lists only after its file was actually deleted; a kept
                        // file stays listed.
                        files.remove(selected[i]);
                        model.remove(selected[i]);
                    }
                }
            }
        });
        JButton delete = new JButton(MessageTranslator.translate("Delete"));
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = list.getSelectedIndices();
                for (int i = selected.length - 1; i >= 0; i--) {
                    // A file that cannot be deleted keeps its row.
                    if (files.get(selected[i]).delete()) {
                        files.remove(selected[i]);
                        model.remove(selected[i]);
                    }
                }
            }
        });
        JButton close = new JButton(MessageTranslator.translate("Close"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(restore);
        buttons.add(delete);
        buttons.add(close);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Fixed size rather than pack, so the list area does not depend on how many files are
        // found.
        setSize(460, 320);
    }
}
