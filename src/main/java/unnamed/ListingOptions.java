package unnamed;

import java.io.IOException;

/**
 * What a walk over remote entries does with each entry (process) and at its end (afterWalk), and how it
 * walks: depth, order, use of the listing cache.
 */
public abstract class ListingOptions {

	public abstract void process(FtpFile entry, TransferContext context) throws FtpException, IOException;

	/**
	 * Called once after every entry was walked.
	 */
	public void afterWalk(TransferContext context) throws FtpException, IOException {
	}

	/**
	 * true: an entry is processed before its children; false: after them.
	 */
	public boolean processesBeforeChildren() {
		return true;
	}

	public int getMaxDepth() {
		return Integer.MAX_VALUE;
	}

	public boolean useCache() {
		return true;
	}

	public boolean clearCache() {
		return false;
	}
}
