package unnamed;

import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Runs a listing on its own thread: fetches each item, expands directories, then hands the
 * collected list to the listener.
 */
public final class TransferThread extends Thread {

	/** the current client */
	private SessionTask client = null;

	/** the list of files to transfer */
	private List<FileEntry> items = null;

	/** the listener to notify */
	private ListingOptions listener = null;

	/** reference to the main ui listener for callback progress indication */
	private ProgressListener callback = null;

	/** whether to recursively list subdirectories */
	private boolean recurse = false;

	/** whether to evict the cached listing of the current directory afterwards */
	private boolean refresh = false;

	/************************************************************************************************************************
	 * Instance Methods
	 ************************************************************************************************************************/

	/** create new thread for LISTING files with full callback support */
	public static void startListing(SessionTask client, List<FileEntry> transferItems, ListingOptions listener,
			ProgressListener callback, boolean recurse) {
		startListing(client, transferItems, listener, callback, recurse, false);
	}
	
	/** create new thread for list with full callback support */
	public static void startListing(SessionTask client, List<FileEntry> transferItems, ListingOptions listener,
			ProgressListener callback, boolean recurse, boolean clearCacheAfterListing) {
		TransferThread t = new TransferThread(client, transferItems, listener, callback, recurse, clearCacheAfterListing);
		t.start();
	}

	/**
	 * private constructor
	 * 
	 * @param client
	 *            the client transfering the files
	 * @param transferItems
	 *            the items to transfer
	 * @param listener
	 *            the listener to notify
	 */
	private TransferThread(SessionTask client, List<FileEntry> transferItems, ListingOptions listener,
			ProgressListener callback, boolean recurse, boolean clearCaches) {
		super();
		this.client = client;
		this.items = transferItems;
		this.listener = listener;
		this.callback = callback;
		this.recurse = recurse;
		this.refresh = clearCaches;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {

		boolean done = false;
		// The starting directory is saved so the client can return to it, or have its cache
		// evicted, when the run ends.
		FtpFile pushBack = (FtpFile) client.currentDir;

		TransferContext ctx = new TransferContext(callback, client);
		try {
			// An empty item list throws IndexOutOfBoundsException here, which the generic catch
			// logs as a warning.
			ctx.begin((FtpFile) items.get(0));

			for (int i = 0; i < items.size(); i++) {

				FtpFile file = (FtpFile) items.get(i);
				if (recurse)
					file.traverse(listener, 0, ctx);

				else {
					done = false;
					int retryCount = 0;

					// Each step loops until it succeeds; only an abort or an exception from
					// retryConnect leaves the loop, and the retry count rises on each failure.
					while (!done)
						try {

							ctx.begin((FileEntry) file);

							file.detectBucketType(ctx.session);

							done = true;
						} catch (FtpAbortException fe) {
							throw fe;
						} catch (Exception e) {
							RemoteFileModel.log.error(e.getMessage(), e);
							ctx.fail(null, e);

							((FtpFile) items.get(0)).retryConnect(e.getMessage(), retryCount++, ctx);
						}

					// for directories retrieve all children
					if (file.isDirectory()) {
						FileEntry[] directoryContents = null;

						// list files
						done = false;
						retryCount = 0;
						while (!done) {
							try {
								ctx.begin((FileEntry) file);
								directoryContents = file.listFiles(true, true, ctx.session);
								// A null listing is turned into an exception so it goes through
								// the same retry path.
								if (directoryContents == null)
									throw new FtpException("Failed to retrieve directory " + file.getLabel());
								done = true;
							} catch (FtpAbortException fe) {
								throw fe;
							} catch (Exception e) {
								LogSink logger = ctx.session.logger;
								RemoteFileModel.log.error(e.getMessage(), e);
								if (logger != null)
									logger.logError(e.getMessage());
								ctx.fail(null, e);

								((FtpFile) items.get(0)).retryConnect(e.getMessage(), retryCount++, ctx);
							}
						} // endwhile

						// then traverse them to build list of files
						for (int g = 0; g < directoryContents.length; g++) {
							// Children are traversed at depth 1, the given items at depth 0.
							directoryContents[g].traverse(listener, 1, ctx);
						}

					} else {
						// item is file, spawn get immediately
						file.traverse(listener, 0, ctx);
					} // endif

				} // endif
			} // endfor

            // done ends true only when the final afterWalk call succeeds, so callback.finished
            // reports whether the whole run completed.
            done = false;
			int retryCount = 0;
			while (!done) {
				try {
					ctx.begin((FileEntry) null);
					listener.afterWalk(ctx);

					done = true;
				} catch (FtpAbortException fe) {
					throw fe;

				} catch (Exception fe) {
					ctx.fail(null, fe);
					((FtpFile) items.get(0)).retryConnect(fe.getMessage(), retryCount++, ctx);

				}
			} // endwhile

			if (callback instanceof ProgressDialog)
				((ProgressDialog) callback).dispose();
		} catch (FtpAbortException e) {
			RemoteFileModel.log.info(e.getMessage());
			SiteRegistry.getInstance().logFor((FolderHandle) null).logWarning(e.getMessage());
		} catch (PatternSyntaxException pse) {
			RemoteFileModel.log.warn(pse.getMessage());
			SiteRegistry.getInstance().logFor((FolderHandle) null).logError(pse.getMessage());
		} catch (Exception e) {
			RemoteFileModel.log.info(e.getMessage());
			SiteRegistry.getInstance().logFor((FolderHandle) null).logWarning(e.getMessage());
		} finally {
			// The context is closed and the callback notified even on abort or error.
			ctx.close();

			callback.finished(done);
		}

		// Navigation happens after the finally block, so it runs on every outcome except an
		// exception thrown from close or finished.
		if (refresh) {
			ListingCache.getInstance().removeFromCache(pushBack);
			// only if we're still on the same directory do we just clear the busy state,
			// otherwise we navigate
			if (pushBack.equals(client.currentDir))
				client.setBusy(false);
			else
				client.navigateTo(pushBack);

		} else
			client.navigateTo(pushBack);

	}

}
