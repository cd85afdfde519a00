package unnamed;

/**
 * A job status notification that cannot be read.
 */
public class StatusParseException extends Exception {

	/**
	 * The cause keeps the original parse error.
	 */
	public StatusParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
