package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Debug messages of the file model.
 */
public final class DebugLog {

	private static Log log = LogFactory.getLog(DebugLog.class);

	public static void print(String message) {
		log.debug(message);
	}
}
