package unnamed;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Display choices and opening links in the browser.
 */
public final class DisplayUtils {

	private static Log log = LogFactory.getLog(DisplayUtils.class);

	/**
	 * Empty cells show a dash unless the setting display.dash is false.
	 */
	public static boolean useDashForEmpty() {
		return Boolean.parseBoolean(FtpConfig.getInstance().get("display.dash", "true"));
	}

	public static void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			log.warn("Cannot open " + url + ": " + e.getMessage());
		}
	}
}
