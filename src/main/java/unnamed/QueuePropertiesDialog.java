/*
 * Builds a dialog that counts the queue's items and, on OK, writes back two retry settings. The
 * constructor holds the queue model's lock while it walks the items once. In that pass it tallies
 * running, failed and queuing items, sums their known sizes and collects the distinct sites of
 * each item's source and target entries. The figures become label rows. Two spinners take the
 * retry delay, read from and saved back to FtpConfig, and a retry count that OK copies into every
 * collected site. Cancel only disposes.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The queue's figures: items by status, their size, the queue's state and where its files go; and
 * what its run reads: the retry delay (a setting) and the retries of the sites of its items.
 */
public final class QueuePropertiesDialog extends JDialog {

    public QueuePropertiesDialog(JFrame owner, boolean modal, QueuePanel panel) {
        super(owner, MessageTranslator.translate("Queue Properties"), modal);
        int queued = 0;
        int running = 0;
        int failed = 0;
        long bytes = 0;
        int total;
        // A LinkedHashSet keeps one copy of a site met in several items, or as both source and
        // target, and keeps first-met order, so the retries spinner below starts from the first
        // item's site.
        final Set<SiteSettings> sites = new LinkedHashSet<SiteSettings>();
        TaskCallback queue = panel.queueModel;
        // Locking the model keeps the item list from changing during the pass, so the total and
        // the three counts come from the same set of items.
        synchronized (queue) {
            total = queue.items.size();
            for (TransferJob item : queue.items) {
                for (FileEntry e : new FileEntry[] { item.sourceSite, item.targetSite }) {
                    if (e != null && e.getSite() != null) {
                        sites.add(e.getSite());
                    }
                }
                // Running is tested first, so a running item counts as running whatever its
                // status. Items in none of the three states count only in the total: 5 items with
                // 1 running, 1 failed and 2 queuing leave one item counted only in Items.
                if (item.isRunning()) {
                    running++;
                } else if (item.status == TransferJob.STATUS_FAIL) {
                    failed++;
                } else if (item.status == TransferJob.STATUS_QUEUING) {
                    queued++;
                }
                // A length of zero or less is left out of the total size.
                long length = item.getLength(queue);
                if (length > 0) {
                    bytes += length;
                }
            }
        }
        int state = panel.queueManager.state;
        // Any state other than running or paused is shown as Stopped.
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
        // SpinnerNumberModel rejects a starting value outside its bounds, so the configured delay
        // must lie between 0 and 3600 seconds or this constructor throws.
        final JSpinner delay = new JSpinner(new SpinnerNumberModel(FtpConfig.getInstance().getRetryDelay(), 0, 3600, 1));
        // The spinner starts from the first site's max retries raised to the model's minimum of 1,
        // so a stored 0 shows as 1. With no sites it shows 3 and is disabled.
        final JSpinner retries = new JSpinner(new SpinnerNumberModel(sites.isEmpty() ? 3
                : Math.max(1, sites.iterator().next().getMaxRetries()), 1, 100, 1));
        retries.setEnabled(!sites.isEmpty());
        // Eight figure rows plus the two spinner rows give a grid of 10 rows by 2 columns.
        JPanel fields = new JPanel(new GridLayout(rows.length + 2, 2, 10, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < rows.length; i++) {
            fields.add(new JLabel(MessageTranslator.translate(rows[i][0]) + ":"));
            fields.add(new JLabel(rows[i][1]));
        }
        fields.add(new JLabel(MessageTranslator.translate("Retry delay (seconds)") + ":"));
        fields.add(delay);
        fields.add(new JLabel(MessageTranslator.translate("Retries of the queue's sites") + ":"));
        fields.add(retries);
        JButton ok = new JButton(MessageTranslator.translate("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FtpConfig config = FtpConfig.getInstance();
                // The delay is stored as text under retry.delay. A failed save is only logged; the
                // sites still get the new retries and the dialog still closes.
                config.set("retry.delay", String.valueOf(delay.getValue()));
                try {
                    config.save();
                } catch (IOException ex) {
                    SiteRegistry.getInstance().logFor(null).logError(ex.getMessage());
                }
                // The single spinner value goes to every collected site, so sites that had
                // different retry counts end up equal. With no sites the loop does nothing.
                for (SiteSettings site : sites) {
                    site.maxRetries = ((Integer) retries.getValue()).intValue();
                }
                dispose();
            }
        });
        JButton close = new JButton(MessageTranslator.translate("Cancel"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(close);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }
}
