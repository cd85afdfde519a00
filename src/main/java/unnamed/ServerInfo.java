package unnamed;

/**
 * The site as the transfer and storage code asks about it: which kind of server it is.
 */
public class ServerInfo extends SiteSettings {

	/**
	 * Values of protocol, compared against by the checks below.
	 */
	public static final int FTP = 0;
	public static final int FTPS = 1;
	public static final int S3 = 3;
	public static final int GLACIER = 5;
	public static final int FTP_SITE_COMMANDS = 6;
	public static final int FTPS_SITE_COMMANDS = 7;
	public static final int CLOUD_FILES = 8;

	/**
	 * True for every site whose entries are files or objects; false for Glacier vaults.
	 */
	public final boolean isFtp() {
		// True for every protocol but Glacier, S3 and Cloud Files included.
		return protocol != GLACIER;
	}

	public final boolean isS3() {
		return protocol == S3;
	}

	public final boolean isGlacier() {
		return protocol == GLACIER;
	}

	public final boolean isRetryable() {
		// A maxRetries of zero or less means no retries.
		return maxRetries > 0;
	}
}
