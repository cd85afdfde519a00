/*
 * Collects the options for running a command and leaves them in package fields for the caller to
 * read after this modal dialog closes. OK copies the spinner value and the selected signal into
 * the fields, turns a relative output name into a path under dir, sets ok and disposes. Cancel and
 * the window's close box dispose with ok left false.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Modal options for running a file on a protocol 6 or 7 site: timeout in seconds, the signal sent
 * when it runs out, and an optional output file; read after it closes, and only when ok is true.
 */
final class RunCommandDialog extends JDialog
{
    /**
     * The defaults match the form's starting values, 120 seconds and the first signal, and are
     * left unchanged when the dialog is cancelled.
     */
    boolean ok = false;
    int timeout = 120;
    String signal = "TERM";
    /** The output file's server path (a bare name is taken in dir), or "" for none. */
    String output = "";

    RunCommandDialog(Frame owner, final FtpFile dir)
    {
        super(owner, MessageTranslator.translate("Run Command"), true);
        // Inside the listeners, this refers to the listener, so the dialog is captured here.
        final RunCommandDialog self = this;
        // The button texts come from this bundle; a missing key makes getString throw
        // MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle("resources/bundle/strings");

        // Timeout from 0 to 86400 seconds in steps of 1.
        final JSpinner timeoutField = new JSpinner(new SpinnerNumberModel(120, 0, 86400, 1));
        final JComboBox signalBox = new JComboBox(new String[] { "TERM", "KILL", "INT", "HUP", "QUIT" });
        final JTextField outputField = new JTextField(20);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        form.add(new JLabel(MessageTranslator.translate("Timeout (seconds)")), c);
        form.add(timeoutField, c);
        c.gridy = 1;
        form.add(new JLabel(MessageTranslator.translate("Signal")), c);
        form.add(signalBox, c);
        c.gridy = 2;
        form.add(new JLabel(MessageTranslator.translate("Output file")), c);
        form.add(outputField, c);
        getContentPane().add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        JButton okButton = new JButton(rb.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                self.timeout = ((Number) timeoutField.getValue()).intValue();
                self.signal = (String) signalBox.getSelectedItem();
                String name = outputField.getText().trim();
                // A bare name is written next to the files of the current folder.
                if (!name.equals("") && !name.startsWith("/")) {
                    String folder = dir.getPath();
                    // With dir "/data" and name "out.log" the output becomes "/data/out.log"; with
                    // dir "/" it becomes "/out.log". Empty and absolute names are kept as typed.
                    name = (folder.endsWith("/") ? folder : folder + "/") + name;
                }
                self.output = name;
                self.ok = true;
                self.dispose();
            }
        });
        buttons.add(okButton);
        JButton cancelButton = new JButton(rb.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                self.ok = false;
                self.dispose();
            }
        });
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);

        // Closing the window disposes it without touching ok, which stays false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }
}
