/*
 * Combines an icon label on the left with a borderless text field in the center, so that together
 * they act as one text field. Text, selection, focus, action listeners and key listeners are all
 * forwarded to the inner text field. The label's colors are copied from the field, so the two
 * parts look like a single control.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PathFieldPanel extends JPanel {

	protected JLabel iconLabel = new JLabel();
	protected JTextField textField = new JTextField();

	public PathFieldPanel() {
		super();

		// initialize components
		textField.setBackground(FtpConfig.getInstance().getFieldBackground());
		iconLabel.setBackground(FtpConfig.getInstance().getFieldBackground());
		iconLabel.setBackground(textField.getBackground());
		iconLabel.setForeground(textField.getForeground());
		// JLabel is transparent by default; without this its background would not paint and the
		// icon would sit on the parent's color.
		iconLabel.setOpaque(true);
		textField.setFont(FtpConfig.getInstance().getTableFont());

		textField.addMouseListener(new PathFieldMouseListener(textField));
		// With no inner border, the only visible border is the one the caller sets on the panel.
		textField.setBorder(null);

		// and layout
		setLayout(new BorderLayout());
		this.add(iconLabel, BorderLayout.WEST);
		this.add(textField, BorderLayout.CENTER);

	}

	@Override
	public void setEnabled(boolean b) {
		// Only changes editability and never calls super.setEnabled; the label colors are copied
		// again because the field's colors can change with editability.
		textField.setEditable(b);
		iconLabel.setBackground(textField.getBackground());
		iconLabel.setForeground(textField.getForeground());
	}

	public final JTextField getTextField() {
		return this.textField;
	}

	public final void setText(String s) {
		textField.setText(s);
	}

	public final String getText() {
		return textField.getText();
	}

	public final void setIcon(Icon i) {
		iconLabel.setIcon(i);
		repaint();
	}

	public final void selectAll() {
		textField.selectAll();
	}

	public final void selectBaseName() {
		String fileName = textField.getText();
		int lastDot = fileName.lastIndexOf(".");

		textField.setSelectionStart(0);
		// "archive.tar.gz" has its last dot at 11, so "archive.tar" is selected; ".bashrc" (dot at
		// 0) and "README" (no dot, -1) select the whole text.
		textField.setSelectionEnd(lastDot > 0 ? lastDot : fileName.length());
		// Focus is needed for the selection to show and for typing to replace it.
		textField.requestFocus();
	}

	@Override
	public void requestFocus() {
		textField.requestFocus();
	}

	public final void addActionListener(ActionListener listener) {
		textField.addActionListener(listener);
	}

	public final void removeActionListener(ActionListener listener) {
		textField.removeActionListener(listener);
	}

	@Override
	public void addKeyListener(KeyListener k) {
		// Key listeners go on the text field, since key events reach the focused field and not the
		// panel.
		textField.addKeyListener(k);
	}

	public final void addIconMouseListener(MouseListener l) {
		iconLabel.addMouseListener(l);
	}

}
