package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The application, under the name the dialogs use: the fields they read and SiteRegistry's
 * members.
 */
public class AppConstants extends ApplicationState {

	public static final String HOME_PAGE = "http://127.0.0.1/";
	public static final String FEATURE_PAGE = "http://127.0.0.1/features";
	public static final Color warningColor = new Color(255, 220, 220);

	/** milliseconds a certificate check may take */
	public int validationTimeout = 10000;
	public TaskCallback taskCallback = null;
	/** refreshes the queue after a restore adds items */
	public final AtomicReference<Refresher> restoreQueue = new AtomicReference<Refresher>();
	public javax.swing.JFrame mainFrame = null;

	public static SiteRegistry getInstance() {
		return SiteRegistry.getInstance();
	}

	/**
	 * Null until mainFrame is set.
	 */
	public final Component getMainComponent() {
		return mainFrame;
	}

	/**
	 * Where a message for the user goes: the log of the given panel.
	 */
	public final TextPaneLogger getNotifier(FolderHandle folder) {
		// This only works when the object is a SiteRegistry, as getInstance returns. On any other
		// instance the cast throws.
		return ((SiteRegistry) this).logFor(folder);
	}
}
