package unnamed;

import java.awt.Window;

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
