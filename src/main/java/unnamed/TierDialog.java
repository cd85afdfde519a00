/*
 * Offers the three retrieval tiers in a modal dialog; pressing OK stores the chosen list index in
 * tier and closes the dialog, so the owner reads tier after it closes.
 */
package unnamed;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks for a Glacier retrieval tier; tier stays -1 when cancelled.
 */
public final class TierDialog extends JDialog {
    public short tier = -1;

    public TierDialog(JFrame owner) {
        // The last argument makes the dialog modal, so the owner frame takes no input while it is
        // open.
        super(owner, MessageTranslator.translate("Change Glacier Retrieve Tier"), true);
        // index = TransferJob.GLACIER_RETRIEVE_TIER_STANDARD, _EXPEDITED, _BULK
        final JComboBox<String> tiers = new JComboBox<String>(new String[] { MessageTranslator.translate("Standard"),
                MessageTranslator.translate("Expedited"), MessageTranslator.translate("Bulk") });
        JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel(MessageTranslator.translate("Retrieve tier") + ":"));
        center.add(tiers);
        JButton ok = new JButton(MessageTranslator.translate("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selected index becomes the tier value, so the list order must match the tier
                // numbering; for example, choosing Bulk, the third entry, gives 2.
                tier = (short) tiers.getSelectedIndex();
                dispose();
            }
        });
        DialogCentering.layout(this, center, ok);
        DialogCentering.center(owner, this);
    }
}
