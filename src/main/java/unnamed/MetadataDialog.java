package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The metadata to set on the selected objects: a list of pairs, each added or edited in a
 * KeyValueDialog that offers the usual headers and their values; metadata stays null when
 * cancelled.
 */
@SuppressWarnings("serial")
public final class MetadataDialog extends JDialog {

    /** header -> { its description, its usual values... } */
    static final Map<String, String[]> HEADERS = new LinkedHashMap<String, String[]>();
    static {
        HEADERS.put("Content-Type", new String[] { "The media type of the object", "text/plain", "text/html", "text/css",
                "application/json", "application/octet-stream", "image/jpeg", "image/png" });
        HEADERS.put("Cache-Control", new String[] { "How long caches keep the object", "no-cache", "no-store",
                "max-age=3600", "max-age=86400", "public, max-age=31536000" });
        HEADERS.put("Content-Disposition", new String[] { "How a browser presents the object", "inline", "attachment" });
        HEADERS.put("Content-Encoding", new String[] { "The encoding of the object's bytes", "gzip", "deflate", "br" });
        HEADERS.put("Content-Language", new String[] { "The language of the object", "en", "de", "fr", "ja" });
        HEADERS.put("Expires", new String[] { "When caches must fetch the object again" });
        HEADERS.put("x-amz-meta-", new String[] { "User metadata: add a name after x-amz-meta-" });
    }

    public Map<String, String> metadata = null;
    private final DefaultTableModel pairs = new DefaultTableModel(
            new Object[] { MessageTranslator.translate("Key"), MessageTranslator.translate("Value") }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public MetadataDialog(Frame owner) {
        super(owner, MessageTranslator.translate("Metadata"), true);
        final JTable table = new JTable(pairs);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createTitledBorder(MessageTranslator.translate("Metadata to set")));
        JButton add = new JButton(MessageTranslator.translate("Add"));
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                edit(null, null);
            }
        });
        JButton edit = new JButton(MessageTranslator.translate("Edit"));
        edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                if (row >= 0)
                    edit((String) pairs.getValueAt(row, 0), (String) pairs.getValueAt(row, 1));
            }
        });
        JButton remove = new JButton(MessageTranslator.translate("Remove"));
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                if (row >= 0)
                    pairs.removeRow(row);
            }
        });
        JButton ok = new JButton(MessageTranslator.translate("OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                metadata = new LinkedHashMap<String, String>();
                for (int i = 0; i < pairs.getRowCount(); i++)
                    metadata.put((String) pairs.getValueAt(i, 0), (String) pairs.getValueAt(i, 1));
                dispose();
            }
        });
        JButton cancel = new JButton(MessageTranslator.translate("Cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel side = new JPanel(new java.awt.GridLayout(3, 1, 4, 4));
        side.add(add);
        side.add(edit);
        side.add(remove);
        JPanel east = new JPanel(new BorderLayout());
        east.add(side, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(scroll, BorderLayout.CENTER);
        content.add(east, BorderLayout.EAST);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(480, 300);
        setLocationRelativeTo(owner);
    }

    /**
     * Asks for a pair, the given one to start with; it replaces a pair of the same key.
     */
    final void edit(String key, String value) {
        KeyValueDialog dialog = new KeyValueDialog(this, MessageTranslator.translate(key == null ? "Add" : "Edit"), HEADERS, true);
        if (key != null) {
            dialog.setKey(key);
            dialog.setValue(value);
        }
        dialog.setVisible(true);
        if (dialog.selectedKey == null)
            return;
        for (int i = 0; i < pairs.getRowCount(); i++)
            if (pairs.getValueAt(i, 0).equals(key) || pairs.getValueAt(i, 0).equals(dialog.selectedKey))
                pairs.removeRow(i--);
        pairs.addRow(new Object[] { dialog.selectedKey, dialog.selectedValue });
    }
}
