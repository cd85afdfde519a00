package unnamed;

/**
 * Reads and writes the values of a job's options string: StringUtil's parsers, and quoting.
 * Booleans are written T and F.
 */
public final class OptionParser extends StringUtil {

    /**
     * Quotes a value so that commas in it survive TransferJob.create, which undoes the doubling.
     */
    public static String escape(String value) {
        // Each quote is doubled inside the added quotes, so a"b becomes "a""b".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
