package unnamed;

/**
 * Receives the log lines of a session or panel.
 */
public interface LogSink {

	void logInfo(String line);

	void logError(String line);

	void logSuccess(String line);

	void logWarning(String line);

	default void info(String line) {
		logInfo(line);
	}

	default void error(String line) {
		logError(line);
	}

	default void status(String line) {
		logWarning(line);
	}

	default void showError(String line) {
		logError(line);
	}

	default void showInfo(String line) {
		logInfo(line);
	}

	default void report(String line) {
		logError(line);
	}

	default void reportStatus(String line) {
		logInfo(line);
	}

	default void reportInfo(String line) {
		logInfo(line);
	}

	default void reportError(String line) {
		logError(line);
	}
}
