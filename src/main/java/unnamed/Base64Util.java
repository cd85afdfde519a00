package unnamed;

import java.util.Base64;

/**
 * Base64 text to bytes; line breaks in the text are skipped.
 */
public final class Base64Util {

	public static byte[] decode(String text) {
		// The MIME decoder ignores line separators and any other character outside the Base64
		// alphabet.
		return Base64.getMimeDecoder().decode(text);
	}
}
