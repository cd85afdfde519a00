package unnamed;

import java.text.DecimalFormat;

/**
 * Sizes for people: bytes, KB, MB, GB, TB.
 */
public final class SizeFormatter {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	public static String format(long size) {
		double value = size;
		int unit = 0;
		// Divides by 1024 until under 1024 or at TB. Larger sizes stay in TB, e.g. "2048 TB".
		// Negative sizes stay in bytes.
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Bytes print exactly. Larger units get up to two decimals: 1536 gives "1.5 KB", 1000
		// gives "1000 B".
		return (unit == 0 ? String.valueOf(size) : new DecimalFormat("0.##").format(value)) + " " + UNITS[unit];
	}

	/**
	 * The name file gets in the folder target, or null when it is not queued: on the same side
	 * (ArchiveRequest.isSameSide()) an entry that would land on itself or inside itself.
	 */
	public static String resolveTargetName(String name, FileEntry file, FileEntry target, boolean sameSide) {
		if (sameSide) {
			String from = file.getPath();
			String to = target.getPath();
			String sep = file.getSeparatorString();
			// The separator is appended before the prefix test, so "/a/bc" does not count as
			// inside "/a/b".
			if (to.equals(from) || to.startsWith(from.endsWith(sep) ? from : from + sep)
					|| FileEntry.resolveChild(target, name).getPath().equals(from))
				return null;
		}
		return name;
	}
}
