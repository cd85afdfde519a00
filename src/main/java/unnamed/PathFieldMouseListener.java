/*
 * Gives a text component a popup menu of cut, copy and paste with translated labels. Both press
 * and release are checked, because platforms differ on which of the two is the popup trigger.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * The cut, copy and paste menu of a text field, on its popup trigger.
 */
public class PathFieldMouseListener extends MouseAdapter {

	private final JTextComponent field;
	private final JPopupMenu menu = new JPopupMenu();

	public PathFieldMouseListener(JTextComponent field) {
		this.field = field;
		menu.add(new DefaultEditorKit.CutAction()).setText(MessageTranslator.translate("Cut"));
		menu.add(new DefaultEditorKit.CopyAction()).setText(MessageTranslator.translate("Copy"));
		menu.add(new DefaultEditorKit.PasteAction()).setText(MessageTranslator.translate("Paste"));
	}

	@Override
	public void mousePressed(MouseEvent e) {
		show(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		show(e);
	}

	private void show(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// The editor kit's cut, copy and paste actions act on the focused text component, so
			// the field takes focus before the menu shows.
			field.requestFocusInWindow();
			menu.show(field, e.getX(), e.getY());
		}
	}
}
