package unnamed;

/**
 * What is stored for a site: its address, account and options. ServerInfo and FtpSite are this same
 * site seen by the transfer code and by the session.
 */
public class SiteSettings {

	public String host = "";
	/**
	 * The port is part of getKey(), so sites that differ only in port are stored apart.
	 */
	public int port = -1;
	public String user = "anonymous";
	public String password = "";
	/** protocol code, see FtpSite */
	public int protocol = 0;
	public String initialPath = "";
	public boolean showLinkTarget = false;
	/** where a new folder's ACL comes from: 4 the site's own, 2 the parent's on the server */
	public int type = 0;
	public int maxRetries = 3;
	/**
	 * Defaults to the user's home directory.
	 */
	public String localRoot = System.getProperty("user.home");
	/** properties text: provider, region and the like */
	public String propertiesText = "";

	/**
	 * The site id: protocol, user and host.
	 */
	public String getKey() {
		// The port is included too. Example: protocol 0, user "anonymous", host "h", port 21 give
		// "0:anonymous@h:21". Changing any of these four fields changes the key.
		return protocol + ":" + user + "@" + host + ":" + port;
	}

	public final String getId() {
		return getKey();
	}

	public final String getOwner() {
		return getKey();
	}

	public final String getHost() {
		return host;
	}

	public final String getUser() {
		return user;
	}

	/** the account name that a cloud API logs in with */
	public final String getIdentity() {
		return user;
	}

	/** the key or password that goes with getIdentity() */
	public final String getCredential() {
		return password;
	}

	public final int getMaxRetries() {
		return maxRetries;
	}

	public final String getLocalRoot() {
		return localRoot;
	}

	public final String getSeparator() {
		// Always "/", whatever the protocol.
		return "/";
	}

	public final String getSiteName() {
		return host;
	}

	public final String getDisplayName() {
		return user + "@" + host;
	}
}
