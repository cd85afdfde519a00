package unnamed;

/**
 * The key store or the trust store could not be loaded or used.
 */
public class SslConfigurationException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public SslConfigurationException(String message) {
		super(message);
	}
}
