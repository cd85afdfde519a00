package unnamed;

/**
 * A failure of the SQS or SNS service behind the job notifications.
 */
public class QueueException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public QueueException(String message) {
		super(message);
	}

	public QueueException(String message, Throwable cause) {
		super(message, cause);
	}
}
