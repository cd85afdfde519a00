package unnamed;

/**
 * A site given by URL, as the session and the panels use it. The scheme gives the protocol code.
 */
public class FtpSite extends ServerInfo {

	/**
	 * The index in SCHEMES is the protocol code. A null entry has no URL scheme, so setScheme
	 * never picks that code. DEFAULT_PORTS must stay the same length and order.
	 */
	private static final String[] SCHEMES = { "ftp", "ftps", null, "s3", null, "glacier", "ftpcmd", "ftpscmd",
			"cloudfiles" };
	/**
	 * The port used when none is given, indexed by protocol code. For example, "ftp" is code 0 and
	 * gets 21, and "s3" is code 3 and gets 443.
	 */
	private static final int[] DEFAULT_PORTS = { 21, 21, 443, 443, 443, 443, 21, 21, 443 };

	private long lastActivity = 0;
	public boolean cacheEnabled = true;

	/**
	 * Sets the protocol from a URL scheme.
	 *
	 * @return false for an unknown scheme.
	 */
	public final boolean setScheme(String scheme) {
		// Matching ignores case, and a null scheme matches nothing.
		for (int i = 0; i < SCHEMES.length; i++) {
			if (SCHEMES[i] != null && SCHEMES[i].equalsIgnoreCase(scheme)) {
				protocol = i;
				return true;
			}
		}
		return false;
	}

	public final int getPort() {
		return port > 0 ? port : DEFAULT_PORTS[protocol];
	}

	public final String getProtocolCode() {
		return SCHEMES[protocol];
	}

	public final String getUrl(boolean withPassword, boolean withUser) {
		String rc = SCHEMES[protocol] + "://";
		if (withUser)
			rc += user + (withPassword ? ":" + password : "") + "@";
		// The port appears only when set explicitly, so a default port is left out of the URL.
		return rc + host + (port > 0 ? ":" + port : "");
	}

	public final String getRootPath() {
		return "/";
	}

	public final int maxRetries() {
		return maxRetries;
	}

	public final int retryDelay() {
		return FtpConfig.getInstance().getRetryDelay();
	}

	public final boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public final boolean isSecure() {
		return protocol == FTPS || protocol == FTPS_SITE_COMMANDS;
	}

	/**
	 * A Glacier vault site.
	 */
	public final boolean isBucket() {
		return protocol == GLACIER;
	}

	/**
	 * Buckets or vaults at the top.
	 */
	public final boolean isBucketSite() {
		return protocol == S3 || protocol == GLACIER;
	}

	/**
	 * Sites whose top level holds containers, not files.
	 */
	public final boolean isRoot() {
		return protocol == S3 || protocol == GLACIER || protocol == CLOUD_FILES;
	}

	public final boolean isSftp() {
		return false;
	}

	public final boolean isPasswordless() {
		return StringUtil.isEmpty(password);
	}

	/**
	 * A site given by URL carries no cipher key.
	 */
	public final boolean isSecureSite() {
		// getCipherKey always returns null here, so this is always false.
		return getCipherKey() != null;
	}

	public final String getCipherKey() {
		return null;
	}

	public static String getCipherSalt() {
		return FtpConfig.getInstance().cipherSalt;
	}

	public static String getCipherIv() {
		return FtpConfig.getInstance().cipherIv;
	}

	public final AccessControl getAccessControl() {
		return AccessControl.parse(propertiesText);
	}

	public final void setLastActivity(long time) {
		this.lastActivity = time;
	}
}
