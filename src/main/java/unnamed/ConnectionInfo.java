package unnamed;

/**
 * The session that queue handlers get: an FtpSession with a connection of its own.
 */
public class ConnectionInfo extends FtpSession {

	ConnectionInfo(FtpSite site, String sharedKey) {
		super(site, sharedKey);
	}
}
