package unnamed;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only wrapped text for explanations in dialogs.
 */
public class DescriptionTextArea extends JTextArea {

	public DescriptionTextArea() {
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
	}
}
