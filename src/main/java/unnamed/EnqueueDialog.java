package unnamed;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits queue items of one direction and kind: whether the source is removed when done (move),
 * and the target of a single item. confirmed is false when an item is running, and nothing is
 * shown then.
 */
public final class EnqueueDialog extends JDialog {
    public boolean confirmed = false;

    public EnqueueDialog(JFrame owner, QueuePanel panel, final TransferJob[] items, final TaskCallback queue) {
        super(owner, MessageTranslator.translate("Edit"), true);
        for (int i = 0; i < items.length; i++) {
            if (items[i].isRunning()) {
                JOptionPane.showMessageDialog(owner, MessageTranslator.translate("Running items cannot be edited"));
                return;
            }
        }
        final JCheckBox move = new JCheckBox(MessageTranslator.translate("Move (remove the source when done)"),
                items[0].isMove());
        final TransferJob single = items.length == 1 && items[0].targetSite != null && !items[0].targetSite.isArchive()
                ? items[0] : null;
        final JTextField target = new JTextField(single == null ? "" : single.targetSite.getPath(), 40);

        JPanel fields = new JPanel(new GridLayout(single == null ? 2 : 4, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel(items.length == 1 ? items[0].describe()
                : MessageTranslator.translate("{0} queue item(s)", Integer.valueOf(items.length))));
        if (single != null) {
            fields.add(new JLabel(MessageTranslator.translate("Target") + ":"));
            fields.add(target);
        }
        fields.add(move);

        JButton ok = new JButton(MessageTranslator.translate("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                synchronized (queue) {
                    for (int i = 0; i < items.length; i++) {
                        items[i].setMove(move.isSelected());
                    }
                    if (single != null && !target.getText().trim().equals(single.targetSite.getPath())) {
                        String path = target.getText().trim();
                        single.targetSite = single.targetSite instanceof FtpFile
                                ? FtpFile.forSite((FtpSite) single.targetSite.getSite(), path) : FileEntry.fromPath(path);
                    }
                }
                queue.changed();
                dispose();
            }
        });
        DialogCentering.layout(this, fields, ok);
        confirmed = true;
    }
}
