package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a header value of name=value pairs separated by commas, such as x-amz-restore:
 * ongoing-request="false", expiry-date="Fri, 21 Dec 2012 00:00:00 GMT". Quoted values keep their
 * quotes and may hold commas.
 */
public final class MetadataParser {

	/**
	 * A quoted value runs to its closing quote, so commas inside it stay; an unquoted value ends
	 * at the next comma.
	 */
	private static final Pattern PAIR = Pattern.compile("\\s*([^=,\\s]+)\\s*=\\s*(\"[^\"]*\"|[^,]*)");

	public static Map<String, String> parse(String value) {
		Map<String, String> rc = new LinkedHashMap<String, String>();
		Matcher m = PAIR.matcher(value);
		// A name that appears twice keeps its first position but takes the later value.
		while (m.find())
			rc.put(m.group(1), m.group(2).trim());
		return rc;
	}
}
