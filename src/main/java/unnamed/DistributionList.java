package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A walk over the selected objects that collects their keys, then invalidates them on each chosen
 * CloudFront distribution.
 */
public final class DistributionList extends ListingOptions {

	private static Log log = LogFactory.getLog(DistributionList.class);

	private final List<Distribution> distributions;
	private final List<String> paths = new ArrayList<String>();

	public DistributionList(List<Distribution> distributions) {
		this.distributions = distributions;
	}

	@Override
	public void process(FtpFile entry, TransferContext context) throws FtpException, IOException {
		String key = S3Paths.getKeyPath(entry.getPath());
		if (entry.isFile() && key != null)
			paths.add("/" + key);
	}

	@Override
	public void afterWalk(TransferContext context) throws FtpException, IOException {
		if (paths.isEmpty())
			return;
		if (context.session.provider == null)
			context.session.connect();
		GlacierStorage storage = (GlacierStorage) context.session.provider;
		for (Distribution distribution : distributions) {
			String id = storage.invalidate(distribution, paths);
			String line = "CloudFront invalidation " + id + " of " + paths.size() + " object(s) on " + distribution.domainName;
			log.info(line);
			if (context.session.logger != null)
				context.session.logger.logSuccess(line);
		}
	}
}
