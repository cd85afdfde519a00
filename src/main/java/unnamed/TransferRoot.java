package unnamed;

import java.io.IOException;

/**
 * A move within one site: each walked entry is renamed into the folder of the context's
 * TransferNode.
 */
public class TransferRoot extends ListingOptions {

	private final String rootPath;

	public TransferRoot(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * The folder that the entries of one source go to.
	 */
	public class TransferNode {
		final FtpFile target;

		public TransferNode(FtpFile target) {
			this.target = target;
		}
	}

	@Override
	public void process(FtpFile entry, TransferContext context) throws FtpException, IOException {
		FtpFile target = ((TransferNode) context.sink).target;
		FtpFile moved = FtpFile.resolveRelative(target, entry.getDisplayName());
		if (moved.getPath().equals(entry.getPath()) || target.getPath().startsWith(entry.getPath() + "/")
				|| (rootPath.equals(entry.getPath())))
			throw new FtpException("Cannot move " + entry.getPath() + " into " + target.getPath());
		context.session.rename(entry.getPath(), moved.getPath());
		if (context.session.logger != null)
			context.session.logger.logSuccess("Moved " + entry.getPath() + " to " + moved.getPath());
	}

	/**
	 * A renamed folder takes its contents along, so the walk does not go below the entries given.
	 */
	@Override
	public int getMaxDepth() {
		return 1;
	}

	@Override
	public boolean useCache() {
		return false;
	}

	@Override
	public boolean clearCache() {
		return true;
	}
}
