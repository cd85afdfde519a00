package unnamed;

/**
 * The server refused a command or a protocol step failed.
 */
public class FtpException extends ListingException {

	public FtpException(String message) {
		super(message);
	}
}
