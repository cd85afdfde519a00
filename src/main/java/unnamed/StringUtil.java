/*
 * Static helpers for empty checks, option text parsed with a fallback default, and a shared timer
 * for the debug log.
 */
package unnamed;

/**
 * String helpers: emptiness, option values with defaults, and elapsed time for the debug log.
 */
public class StringUtil {

	/**
	 * Shared by all callers from class load, so the first elapsedTime measures from then.
	 */
	private static long lastTime = System.currentTimeMillis();

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Milliseconds since the previous call, as text.
	 */
	public static synchronized String elapsedTime() {
		// Synchronized so that reading and resetting the shared time happen as one step.
		long now = System.currentTimeMillis();
		String rc = (now - lastTime) + " ms";
		lastTime = now;
		return rc;
	}

	public static String parseString(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		// A blank " " is not empty, so it trims to "" and gives false, not the default; "t" or "
		// TRUE " give true.
		return isEmpty(value) ? defaultValue : value.trim().equalsIgnoreCase("T") || Boolean.parseBoolean(value.trim());
	}

	public static int parseInt(String value, int defaultValue) {
		try {
			// Null, text that is not a number and out-of-range values all fall back to the
			// default: "99999" through parseShort returns defaultValue.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static short parseShort(String value, short defaultValue) {
		try {
			return Short.parseShort(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
