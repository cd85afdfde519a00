/*
 * Builds a modal dialog that shows one bucket's policy in a read-only, scrollable text area with a
 * Close button. The constructor stacks a label, the text and the button row in one bordered panel,
 * then sizes and places the dialog on its owner. prettyPrint re-indents the policy as JSON before
 * it is shown, and falls back to the text as given when it does not parse.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shows a bucket's policy, read only.
 */
@SuppressWarnings("serial")
public class BucketPolicyDialog extends JDialog {

	private static Log log = LogFactory.getLog(BucketPolicyDialog.class);

	public BucketPolicyDialog(Frame owner, String bucket, String policy, FtpFile target, SessionTask host) {
		// The true makes the dialog modal, so showing it blocks the caller until the dialog is
		// closed.
		super(owner, MessageTranslator.translate("Bucket Policy") + " - " + bucket, true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(MessageTranslator.translate("Policy of bucket") + " " + bucket + ":"), BorderLayout.NORTH);

		JTextArea text = new JTextArea(prettyPrint(policy));
		text.setEditable(false);
		// Puts the caret at the start so a long policy opens scrolled to its first line.
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(520, 320));
		content.add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton(MessageTranslator.translate("Close"));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(close);
		content.add(buttons, BorderLayout.SOUTH);

		getContentPane().add(content);
		// pack runs first so the dialog's size is known when it is centred on the owner.
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The policy indented; text that is no JSON as it is.
	 */
	private static String prettyPrint(String policy) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Jackson's parse errors are IOExceptions, so text that is not JSON goes to the catch
			// below.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.readTree(policy));
		} catch (IOException e) {
			log.debug(e.getMessage());
			return policy;
		}
	}
}
