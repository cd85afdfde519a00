package crossftp.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * The main window's content: the left and right panel tabs side by side, the queue below them and
 * the log at the bottom.
 */
public class MainContainer extends JPanel {

	public final JTabbedPane leftTabs = new JTabbedPane();
	public final JTabbedPane rightTabs = new JTabbedPane();
	public int leftTabCount = 0;
	public int rightTabCount = 0;

	public MainContainer(Component queue, Component log) {
		super(new BorderLayout());
		// The two panel tab sets split the width evenly: a weight of 0.5 gives each side half of
		// any extra space.
		JSplitPane panels = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftTabs, rightTabs);
		panels.setResizeWeight(0.5);
		JSplitPane lower = new JSplitPane(JSplitPane.VERTICAL_SPLIT, queue, new JScrollPane(log));
		lower.setResizeWeight(0.5);
		JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panels, lower);
		// The panels get 60% of any extra height, and the queue and log share the rest equally.
		all.setResizeWeight(0.6);
		add(all, BorderLayout.CENTER);
	}

	/**
	 * Adding tabs through this method keeps leftTabCount and rightTabCount in step with the tab
	 * panes.
	 */
	public final void addTab(boolean left, String title, Component tab) {
		if (left) {
			leftTabs.addTab(title, tab);
			leftTabCount++;
		} else {
			rightTabs.addTab(title, tab);
			rightTabCount++;
		}
	}
}
