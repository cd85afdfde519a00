package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * An action of the queue's menu. Its key is the mnemonic with Ctrl (Delete alone), given by bind
 * on the queue table; of two actions with the same mnemonic the one bound last keeps the key.
 */
public abstract class QueueAction extends AbstractAction {

    protected QueueAction(String name, Icon icon, String tooltip, Integer mnemonic, String id) {
        super(name, icon);
        putValue(SHORT_DESCRIPTION, tooltip);
        putValue(ACTION_COMMAND_KEY, id);
        if (mnemonic != null) {
            putValue(MNEMONIC_KEY, mnemonic);
        }
    }

    /**
     * Lets the action's key run it while the table has the focus.
     */
    public static void bind(QueueTable table, QueueAction action) {
        Object id = action.getValue(ACTION_COMMAND_KEY);
        Integer mnemonic = (Integer) action.getValue(MNEMONIC_KEY);
        // An action without an id or a mnemonic gets no key.
        if (id == null || mnemonic == null) {
            return;
        }
        int code = mnemonic.intValue();
        // Delete is bound without a modifier; every other mnemonic needs Ctrl.
        KeyStroke key = KeyStroke.getKeyStroke(code, code == KeyEvent.VK_DELETE ? 0 : InputEvent.CTRL_DOWN_MASK);
        Object old = table.getInputMap(JComponent.WHEN_FOCUSED).get(key);
        // The action that held this key loses its accelerator, so its menu item stops showing it.
        if (old != null && table.getActionMap().get(old) != null) {
            table.getActionMap().get(old).putValue(ACCELERATOR_KEY, null);
        }
        action.putValue(ACCELERATOR_KEY, key);
        // The key maps to the id and the id maps to the action. Reusing an id replaces the earlier
        // action.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(key, id);
        table.getActionMap().put(id, action);
    }
}
