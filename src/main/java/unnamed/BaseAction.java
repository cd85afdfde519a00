package unnamed;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An action with its name, icon, tooltip, accelerator and mnemonic; null leaves one out.
 */
@SuppressWarnings("serial")
public abstract class BaseAction extends AbstractAction {

	protected BaseAction(String name, Icon icon, String tooltip, KeyStroke accelerator, Integer mnemonic) {
		// Name and icon go to the superclass even when null; only the optional values are checked.
		// The mnemonic is a key code, such as KeyEvent.VK_S.
		super(name, icon);
		if (tooltip != null)
			putValue(SHORT_DESCRIPTION, tooltip);
		if (accelerator != null)
			putValue(ACCELERATOR_KEY, accelerator);
		if (mnemonic != null)
			putValue(MNEMONIC_KEY, mnemonic);
	}
}
