package unnamed;

import java.text.CollationKey;
import java.text.Collator;
import java.text.Normalizer;

/**
 * Sort keys of entry names: the locale's collation of the normalized display name.
 */
public final class CollationKeys {

	/**
	 * Uses the default locale at construction time.
	 */
	private final Collator collator = Collator.getInstance();

	public static String normalize(String name) {
		// NFKC sorts compatibility forms with their plain forms; the ligature "ﬁ", for example,
		// becomes "fi".
		return name == null ? null : Normalizer.normalize(name, Normalizer.Form.NFKC);
	}

	/**
	 * One Collator is shared, so calls are serialized. Keys compare only with keys from this same
	 * collator.
	 */
	public final synchronized CollationKey sortKey(FileEntry entry) {
		return collator.getCollationKey(normalize(entry.getDisplayName()));
	}
}
