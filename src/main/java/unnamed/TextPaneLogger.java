package unnamed;

import crossftp.ui.MainContainer;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

/**
 * Logs messages to a JTextPane. Each message is tagged with the panel it comes
 * from: [L] or [R], followed by the tab number when several tabs are open.
 */
public final class TextPaneLogger implements LogSink {

	/**
	 * The panel codes 0, 1 and 2 are the values buildPanelTag switches on, so changing one here
	 * needs the switch cases changed to match.
	 */
	public static int NO_SOURCE_PANEL = 0;
	public static int LEFT_SOURCE_PANEL = 1;
	public static int RIGHT_SOURCE_PANEL = 2;

	private JTextPane pane = null;
	public FolderHandle source = null;
	public int sourcePanel = 0;

	public TextPaneLogger(JTextPane pane) {
		this.pane = pane;
	}

	/**
	 * An invalid source overrides the side, so setSourcePanel(true, false) gives NO_SOURCE_PANEL
	 * and the message carries no tag.
	 */
	public final void setSourcePanel(boolean left, boolean valid) {
		if (valid == false)
			this.sourcePanel = NO_SOURCE_PANEL;
		else {
			if (left)
				this.sourcePanel = LEFT_SOURCE_PANEL;
			else
				this.sourcePanel = RIGHT_SOURCE_PANEL;
		}
	}

	/**
	 * Logs an info message; a leading "--->" marker is stripped.
	 */
	@Override
	public final void logInfo(String newLine) {
		// substring(5) drops the four marker characters plus the one after them, so "---> LIST"
		// logs as "LIST".
		if (newLine.startsWith("--->"))
			SiteRegistry.getInstance().appendLog(pane, newLine.substring(5), 1, sourcePanel,
					buildPanelTag(sourcePanel, source));
		else
			SiteRegistry.getInstance().appendLog(pane, newLine, 1, sourcePanel,
					buildPanelTag(sourcePanel, source));
	}

	@Override
	public final void logError(String newLine) {
		// The integers passed to appendLog set the message kind: 1 info, 2 success, 3 warning, 5
		// error.
		SiteRegistry.getInstance().appendLog(pane, newLine, 5, sourcePanel,
				buildPanelTag(sourcePanel, source));
	}

	@Override
	public final void logSuccess(String newLine) {
		SiteRegistry.getInstance().appendLog(pane, newLine, 2, sourcePanel,
				buildPanelTag(sourcePanel, source));
	}

	@Override
	public final void logWarning(String newLine) {
		SiteRegistry.getInstance().appendLog(pane, newLine, 3, sourcePanel,
				buildPanelTag(sourcePanel, source));
	}

	/**
	 * returns L1, L2, L3 or R1, R2, R3 etc for the given folder based on
	 * TabbedPane indices
	 */
	public static String panelTagFor(FolderHandle f) {
		if (f == null)
			return buildPanelTag(NO_SOURCE_PANEL, f);
		else {
			boolean left = f.isLeftPanel();
			return buildPanelTag(left ? LEFT_SOURCE_PANEL : RIGHT_SOURCE_PANEL, f);
		}
	}

	/**
	 * With sourcePanel 0 the result is always empty whatever the folder; a null folder gives a
	 * plain "[L]" or "[R]" with no number.
	 */
	public static String buildPanelTag(int sourcePanel, FolderHandle f) {

		String prefix = "";
		if (f != null) {
			if (SiteRegistry.getInstance().mainContainer != null) { // multiple tabs
				MainContainer mc = SiteRegistry.getInstance().mainContainer;
				// A non-null folder must be a SourceTab here or this cast throws
				// ClassCastException.
				SourceTab tab = (SourceTab) f;

				// 0-based index of the tab on its side, -1 if not found
				int idx = -1;
				JTabbedPane tabs = null;
				if (tab.left) {
					// With one tab or none on a side, only the registry's current tab matches, so
					// a lone left tab gives "[L1]".
					if (mc.leftTabCount <= 1)
						idx = SiteRegistry.getInstance().leftSourceTab == tab ? 0 : -1;
					else
						tabs = mc.leftTabs;
				} else {
					if (mc.rightTabCount <= 1)
						idx = SiteRegistry.getInstance().rightSourceTab == tab ? 0 : -1;
					else
						tabs = mc.rightTabs;
				}
				if (tabs != null) {
					for (int i = 0; i < tabs.getTabCount(); i++) {
						if ((SourceTab) tabs.getComponentAt(i) == tab) {
							idx = i;
							break;
						}
					}
				}

				// Example: the third tab has index 2 and is tagged "[L3]"; a tab not found gets 0
				// and just "[L]".
				if (idx >= 0)
					idx++; // tab index is 0-based, so we add one
				else
					idx = 0;

				switch (sourcePanel) {
				case 1:
					prefix = "[L";
					if (idx > 0) // no number when the tab was not found
						prefix += idx;
					prefix += "]";
					break;
				case 2:
					prefix = "[R";
					if (idx > 0) // no number when the tab was not found
						prefix += idx;
					prefix += "]";
					break;
				default:
					prefix = "";
				}
			} else { // just the default tab
				switch (sourcePanel) {
				case 1:
					prefix = "[L]";
					break;
				case 2:
					prefix = "[R]";
					break;
				default:
					prefix = "";
				}
			}
		} else {
			switch (sourcePanel) {
			case 1:
				prefix = "[L]";
				break;
			case 2:
				prefix = "[R]";
				break;
			default:
				prefix = "";
			}

		}

		return prefix;
	}

}
