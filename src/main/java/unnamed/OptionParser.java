package unnamed;

/**
 * Reads and writes the values of a job's options string. Booleans are written T and F.
 */
public final class OptionParser {

    /**
     * Quotes a value so that commas in it survive TransferJob.create, which undoes the doubling.
     */
    public static String escape(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    public static String parseString(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("T") || v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("F") || v.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    public static int parseInt(String value, int defaultValue) {
        try {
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
