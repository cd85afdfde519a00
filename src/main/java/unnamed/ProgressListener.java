package unnamed;

/**
 * Follows a walk over entries: each entry entered and left, then the end.
 */
public interface ProgressListener {

	void enter(FileEntry entry);

	void leave();

	void finished(boolean success);

	/**
	 * This only forwards to finished, so implementations override finished.
	 */
	default void complete(boolean success) {
		finished(success);
	}
}
