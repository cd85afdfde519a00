package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Places dialogs over their owner, or in the middle of the screen.
 */
public final class DialogCentering {

	public static void center(Window window) {
		window.setLocationRelativeTo(null);
	}

	public static void center(Window owner, Window window) {
		window.setLocationRelativeTo(owner);
	}

	/**
	 * Lays a dialog out: its content above a row of the given buttons and a Cancel button that
	 * closes it; the first button is the default one.
	 */
	public static void layout(final JDialog dialog, Component content, JButton... buttons) {
		JButton cancel = new JButton(MessageTranslator.translate("Cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons)
			row.add(button);
		row.add(cancel);
		dialog.getContentPane().add(content, BorderLayout.CENTER);
		dialog.getContentPane().add(row, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(buttons[0]);
		dialog.pack();
	}

	/**
	 * The queue item that copies source into target.
	 */
	public static TransferJob createJob(FileEntry source, FolderHandle sourceHost, FileEntry target,
			FolderHandle targetHost, ArchiveRequest request) {
		return fill(new TransferJob(), source, sourceHost, target, targetHost);
	}

	/**
	 * The download of a restored entry: from a Glacier vault a GlacierDownloadJob, which takes the
	 * retrieval job's output.
	 */
	public static TransferJob createJob(FileEntry source, FolderHandle sourceHost, FileEntry target,
			FolderHandle targetHost, DownloadRequest request) {
		TransferJob job;
		if (source.isRemote() && ((ServerInfo) source.getSite()).isGlacier()) {
			GlacierDownloadJob download = new GlacierDownloadJob();
			download.ignoreRetrieval = request.ignoreRetrieval;
			job = download;
		} else {
			job = new TransferJob();
		}
		return fill(job, source, sourceHost, target, targetHost);
	}

	private static TransferJob fill(TransferJob job, FileEntry source, FolderHandle sourceHost, FileEntry target,
			FolderHandle targetHost) {
		job.sourceSite = source;
		job.sourceHost = sourceHost;
		job.targetSite = target;
		job.targetHost = targetHost;
		return job;
	}
}
