package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * An action of the queue's menu. Its key is the mnemonic with Ctrl (Delete alone), bound on the
 * queue table by bind.
 */
public abstract class QueueAction extends AbstractAction {

    protected QueueAction(String name, Icon icon, String tooltip, Integer mnemonic, String id) {
        super(name, icon);
        putValue(SHORT_DESCRIPTION, tooltip);
        putValue(ACTION_COMMAND_KEY, id);
        if (mnemonic != null) {
            putValue(MNEMONIC_KEY, mnemonic);
            int key = mnemonic.intValue();
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, key == KeyEvent.VK_DELETE ? 0 : InputEvent.CTRL_DOWN_MASK));
        }
    }

    /**
     * Lets the action's key run it while the table has the focus.
     */
    public static void bind(QueueTable table, QueueAction action) {
        Object id = action.getValue(ACTION_COMMAND_KEY);
        KeyStroke key = (KeyStroke) action.getValue(ACCELERATOR_KEY);
        if (id == null || key == null) {
            return;
        }
        table.getInputMap(JComponent.WHEN_FOCUSED).put(key, id);
        table.getActionMap().put(id, action);
    }
}
