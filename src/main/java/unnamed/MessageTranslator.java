package unnamed;

import java.text.MessageFormat;

/**
 * User-visible text: the key with its arguments put in.
 */
public class MessageTranslator {

	public static final String PRO_PREFIX = "[PRO] ";

	public static String translate(String key, Object... args) {
		if (args.length == 0)
			return key;
		return MessageFormat.format(key, args);
	}
}
