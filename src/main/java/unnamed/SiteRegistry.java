package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import crossftp.ui.MainContainer;

/**
 * The application: its window and panels, the known sites, the log, cursors, icons and the queue's
 * column layout. AppConstants and ApplicationState are this same object.
 */
public class SiteRegistry extends AppConstants {

	/**
	 * Created on first use. getInstance() is synchronized so that two threads cannot each create
	 * their own registry.
	 */
	private static SiteRegistry instance = null;

	public static final Cursor hourglassCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor normalCursor = Cursor.getDefaultCursor();
	/**
	 * icon() returns null when the image resource is missing, so any of these icons may be null.
	 */
	public static final Icon startIcon = icon("start");
	public static final Icon pauseIcon = icon("pause");
	public static final Icon abortIcon = icon("abort");
	public static final Icon statusScheduledIcon = icon("scheduled");
	private static final Icon folderIcon = icon("folder");
	private static final Icon fileIcon = icon("file");

	public static final String[] queueColumnNames = { "#", "Direction", "Source", "Target", "Size", "Progress",
			"Status", "Source Site", "Target Site", "Retries", "Error" };
	/**
	 * Matches queueColumnNames by index: 11 names and 11 widths. Keep the two arrays the same
	 * length and order.
	 */
	public static final int[] QUEUE_COLUMN_WIDTHS = { 30, 60, 220, 220, 70, 70, 90, 110, 110, 50, 160 };

	public MainContainer mainContainer = null;
	public SourceTab leftSourceTab = null;
	public SourceTab rightSourceTab = null;
	public QueuePanel queuePanel = null;
	public TaskCallback transferQueue = null;
	public final FileModels fileModels = new FileModels();
	/** the log pane */
	public JTextPane logPane = null;
	/**
	 * Keyed by FtpSite.getKey(). A site whose fields change afterwards is not found under its new
	 * key.
	 */
	private final Map<String, FtpSite> sites = new HashMap<String, FtpSite>();
	private final CollationKeys sortKeys = new CollationKeys();

	public static synchronized SiteRegistry getInstance() {
		if (instance == null)
			instance = new SiteRegistry();
		return instance;
	}

	public static SiteRegistry instance() {
		return getInstance();
	}

	private static Icon icon(String name) {
		java.net.URL url = SiteRegistry.class.getResource("/resources/images/" + name + ".png");
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * The remote file models of the open panels; current() is the one in front.
	 */
	public static final class FileModels {
		RemoteFileModel current = null;

		public RemoteFileModel current() {
			return current;
		}
	}

	public final Window mainWindow() {
		return mainFrame;
	}

	public final synchronized void addSite(FtpSite site) {
		// A second site with the same key replaces the first.
		sites.put(site.getKey(), site);
	}

	public final synchronized FtpSite getSite(String key) {
		return sites.get(key);
	}

	public final CollationKeys getSortKeys() {
		return sortKeys;
	}

	public final SiteRegistry getIconProvider() {
		return this;
	}

	public final Icon getFolderIcon() {
		return folderIcon;
	}

	public final Icon getIconByName(String name) {
		// The name is ignored. Every name gets the plain file icon.
		return fileIcon;
	}

	public final Icon getIconFor(FileEntry entry) {
		return entry.isDirectory() || entry.isBucket() ? folderIcon : fileIcon;
	}

	/**
	 * The log, with lines tagged for the given panel; null stands for no panel.
	 */
	public final TextPaneLogger logFor(FolderHandle folder) {
		// A new logger on every call, all writing to the same pane. A null folder gives
		// setSourcePanel(false, false), which means no panel tag.
		TextPaneLogger logger = new TextPaneLogger(logPane);
		logger.source = folder;
		logger.setSourcePanel(folder != null && folder.isLeftPanel(), folder != null);
		return logger;
	}

	public final TextPaneLogger getStatusPanel(FolderHandle folder) {
		return logFor(folder);
	}

	public final TextPaneLogger forFolder(FolderHandle folder) {
		return getStatusPanel(folder);
	}

	/**
	 * Appends one line to the log pane in the colour of its kind (1 info, 2 success, 3 warning, 5
	 * error), after the panel tag. Without a pane the line goes to the program's log.
	 */
	public final void appendLog(final JTextPane pane, String line, int kind, int sourcePanel, String tag) {
		// tag must not be null. An empty tag adds no space. Example: tag "[L]" and line "done"
		// give "[L] done\n".
		final String text = (tag.length() > 0 ? tag + " " : "") + line + "\n";
		// Every line also goes to the program's log, even with a pane. trim() drops the newline.
		org.apache.commons.logging.LogFactory.getLog(SiteRegistry.class).info(text.trim());
		if (pane == null)
			return;
		final SimpleAttributeSet style = new SimpleAttributeSet();
		// Any kind other than 5, 3 or 2 is black, including 1.
		StyleConstants.setForeground(style, kind == 5 ? Color.RED : kind == 3 ? new Color(160, 90, 0)
				: kind == 2 ? new Color(0, 120, 0) : Color.BLACK);
		// Swing text components are changed on the event dispatch thread. invokeLater lets this
		// method be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StyledDocument doc = pane.getStyledDocument();
				try {
					// Inserting at the current length is always a valid offset.
					doc.insertString(doc.getLength(), text, style);
				} catch (BadLocationException e) {
					throw new IllegalStateException(e);
				}
				// Moving the caret to the end keeps the newest line in view.
				pane.setCaretPosition(doc.getLength());
			}
		});
	}
}
