package unnamed;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User-visible text: the key's text in the strings bundle where the bundle has the key, else the
 * key itself, with its arguments put in.
 */
public class MessageTranslator {

	public static final String PRO_PREFIX = "[PRO] ";
	private static final ResourceBundle strings = ResourceBundle.getBundle("resources/bundle/strings");

	public static String translate(String key, Object... args) {
		String text = key;
		try {
			text = strings.getString(key);
		} catch (MissingResourceException e) {
		}
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
