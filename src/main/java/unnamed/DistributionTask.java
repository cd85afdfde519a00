/*
 * Lets the user pick CloudFront distributions, then starts an invalidation run over a list of
 * remote targets. It lists the distributions through a session locked on the first target and
 * releases the session. If more than one distribution exists, the user chooses in a table shown
 * inside a confirm dialog. The chosen distributions are wrapped in a DistributionList and passed
 * to TransferThread.startListing, with all targets and a CloudFrontDialog as the progress view.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

final class DistributionTask implements Runnable
{
    /**
     * Remote entries to process; run reads element 0 without a size check, so the list must not be
     * empty.
     */
    private List targets;
    private RemoteFileModel owner;

    DistributionTask(RemoteFileModel owner, List list)
    {
        this.owner = owner;
        this.targets = list;
    }

    public final void run()
    {
        this.owner.host.setCursor(SiteRegistry.hourglassCursor);
        FtpFile first = (FtpFile) this.targets.get(0);
        FtpSession connection = this.owner.lockNewSession(first, this.owner.host);
        if (connection == null) {
            this.owner.host.setCursor(SiteRegistry.normalCursor);
            return;
        }
        Distribution[] distributions = null;
        try {
            // On any failure distributions stays null and nothing more happens after finally. An
            // abort is only logged, while other errors get an error dialog.
            distributions = connection.listDistributions(false, first);
        } catch (FtpAbortException abort) {
            if (SiteRegistry.instance().logFor(this.owner.host) != null) {
                SiteRegistry.instance().logFor(this.owner.host).logWarning("User Aborted");
            }
        } catch (FtpException ex) {
            JOptionPane.showMessageDialog(
                    this.owner.host,
                    MessageTranslator.translate(
                            "Failed to list distribution") +
                    ": " + ex.getMessage(),
                    MessageTranslator.translate("Error"),
                    JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this.owner.host,
                    MessageTranslator.translate(
                            "Failed to list distribution") +
                    ": " + e.getMessage(),
                    MessageTranslator.translate("Error"),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            this.owner.unlockSession();
            this.owner.host.setCursor(SiteRegistry.normalCursor);
        }

        // With exactly one distribution the user is not asked; zero distributions or a failed
        // listing end the run.
        if (distributions != null && distributions.length > 0) {
            Distribution[] selected = null;
            if (distributions.length > 1) {
                DistributionTableModel model;
                (model = new DistributionTableModel()).setItems(Arrays.asList(distributions));
                JTable table = new JTable(model);
                JScrollPane pane;
                (pane = new JScrollPane()).setViewportView(table);
                pane.getViewport().setBackground(FtpConfig.instance().backgroundColor());
                table.setBackground(FtpConfig.instance().backgroundColor());
                pane.setHorizontalScrollBarPolicy(
                        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                JPanel panel;
                (panel = new JPanel(new BorderLayout())).add(pane, "Center");
                panel.setPreferredSize(new Dimension(400, 100));
                DistributionRenderer renderer = new DistributionRenderer();
                // Each column gets the shared renderer for its class and a width from
                // DISTRIBUTION_TABLE_COLUMN_WIDTHS, which must have at least as many entries as
                // the model has columns.
                for (int i = 0; i < model.getColumnCount(); i++) {
                    table.setDefaultRenderer(model.getColumnClass(i), renderer);
                    table.getColumnModel().getColumn(i).setPreferredWidth(
                            TableLayout.DISTRIBUTION_TABLE_COLUMN_WIDTHS[i]);
                }
                // All rows start selected, so confirming without changes uses every distribution.
                table.setRowSelectionInterval(0, model.getRowCount() - 1);
                // OK_OPTION and YES_OPTION share the value 0, so the Yes button confirms. No,
                // Cancel or closing the dialog leaves selected null and nothing starts.
                if (JOptionPane.showConfirmDialog(
                        SiteRegistry.instance().mainFrame,
                        panel,
                        MessageTranslator.translate(
                                "Please select CloudFront distribution(s)"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE) ==
                        JOptionPane.OK_OPTION) {
                    int[] selectedRows;
                    selected = new Distribution[(selectedRows = table.getSelectedRows()).length];
                    for (int i = 0; i < selectedRows.length; i++) {
                        // Selected table rows are used directly as indices into distributions, so
                        // the table rows must stay in the array's order.
                        selected[i] = distributions[selectedRows[i]];
                    }
                }
            } else
                selected = distributions;

            // Also false when the user confirmed with no row selected, which gives an empty array.
            if (selected != null && selected.length > 0) {
                RemoteFileModel.CloudFrontDialog dialog;
                (dialog = this.owner.new CloudFrontDialog()).setVisible(true);
                TransferThread.startListing(
                        this.owner.host,
                        this.targets,
                        new DistributionList(Arrays.asList(selected)),
                        dialog,
                        true);
            }
        }
    }
}
