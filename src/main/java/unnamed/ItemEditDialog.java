package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a synchronization item, which the caller claimed; closing the dialog releases it.
 */
public final class ItemEditDialog extends JDialog {

    public ItemEditDialog(JFrame owner, final ItemSettings item, boolean modal) {
        super(owner, MessageTranslator.translate("Synchronization item"), modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                item.clearRunning();
            }
        });
        JTextArea options = new JTextArea(item.toOptionsString().replace(",", "\n"), 12, 40);
        options.setEditable(false);
        JPanel center = new JPanel(new BorderLayout(4, 4));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel(item.describe()), BorderLayout.NORTH);
        center.add(new JScrollPane(options), BorderLayout.CENTER);
        JButton close = new JButton(MessageTranslator.translate("Close"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        DialogCentering.center(owner, this);
    }
}
