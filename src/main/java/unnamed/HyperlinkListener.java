package unnamed;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes a label act as a link: the hand cursor over it, and the page opened in the browser after
 * the given number of clicks.
 */
public final class HyperlinkListener extends MouseAdapter {

	private static Log log = LogFactory.getLog(HyperlinkListener.class);

	private final JLabel label;

	private final int clickCount;

	private final String url;

	public HyperlinkListener(JLabel label, int clickCount, String url) {
		this.label = label;
		this.clickCount = clickCount;
		this.url = url;
	}

	public void mouseEntered(MouseEvent e) {
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
		label.setCursor(Cursor.getDefaultCursor());
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() != clickCount) {
			return;
		}
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ex) {
			log.warn("Cannot open " + url, ex);
		}
	}
}
