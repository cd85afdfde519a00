package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The queue's figures: items by status, their size, the queue's state and where its files go.
 */
public final class QueuePropertiesDialog extends JDialog {

    public QueuePropertiesDialog(JFrame owner, boolean modal, QueuePanel panel) {
        super(owner, MessageTranslator.translate("Queue Properties"), modal);
        int queued = 0;
        int running = 0;
        int failed = 0;
        long bytes = 0;
        int total;
        TaskCallback queue = panel.queueModel;
        synchronized (queue) {
            total = queue.items.size();
            for (TransferJob item : queue.items) {
                if (item.isRunning()) {
                    running++;
                } else if (item.status == TransferJob.STATUS_FAIL) {
                    failed++;
                } else if (item.status == TransferJob.STATUS_QUEUING) {
                    queued++;
                }
                long length = item.getLength(queue);
                if (length > 0) {
                    bytes += length;
                }
            }
        }
        int state = panel.queueManager.state;
        String stateName = state == QueueManager.STATE_RUNNING ? "Running"
                : state == QueueManager.STATE_PAUSED ? "Paused" : "Stopped";

        String[][] rows = {
                { "Items", String.valueOf(total) },
                { "Queuing", String.valueOf(queued) },
                { "Running", String.valueOf(running) },
                { "Failed", String.valueOf(failed) },
                { "Total size", SizeFormatter.format(bytes) },
                { "Queue state", MessageTranslator.translate(stateName) },
                { "Transfer log", AppPaths.getTransferLog().getPath() },
                { "Queue folder", AppPaths.getDataDir().getPath() } };
        JPanel fields = new JPanel(new GridLayout(rows.length, 2, 10, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < rows.length; i++) {
            fields.add(new JLabel(MessageTranslator.translate(rows[i][0]) + ":"));
            fields.add(new JLabel(rows[i][1]));
        }
        JButton close = new JButton(MessageTranslator.translate("Close"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(close);
        pack();
    }
}
