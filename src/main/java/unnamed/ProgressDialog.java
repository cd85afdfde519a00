package unnamed;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small dialog that shows the entry a walk is on, and closes when the walk ends.
 */
public class ProgressDialog extends JDialog implements ProgressListener {

	private final JLabel label;
	/**
	 * A single space keeps the label's height before the first entry arrives.
	 */
	private final JLabel current = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar();
	private boolean closeOnFinish = true;

	public ProgressDialog(Window owner, String title, String text) {
		super(owner, title);
		label = new JLabel(text);
		getContentPane().setLayout(new BorderLayout(6, 6));
		((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(current, BorderLayout.CENTER);
		getContentPane().add(bar, BorderLayout.SOUTH);
		setSize(420, 130);
		setLocationRelativeTo(owner);
	}

	/**
	 * @param determinate whether the bar shows a share done
	 * @param closeOnFinish whether the dialog closes when the walk ends
	 */
	public final void configure(boolean determinate, boolean closeOnFinish) {
		bar.setIndeterminate(!determinate);
		this.closeOnFinish = closeOnFinish;
	}

	public void enter(final FileEntry entry) {
		// Listener calls may come from a worker thread, so the label is changed on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				current.setText(entry.getPath());
			}
		});
	}

	/**
	 * Nothing to do here; the label keeps showing the last entry entered.
	 */
	public void leave() {
	}

	public void finished(boolean success) {
		// With closeOnFinish false the dialog stays open. success is not used either way.
		if (closeOnFinish)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dispose();
				}
			});
	}
}
