package unnamed;

/**
 * The operation was aborted or its retries ran out; it is not retried.
 */
public class FtpAbortException extends FtpException {

	public FtpAbortException(String message) {
		super(message);
	}
}
