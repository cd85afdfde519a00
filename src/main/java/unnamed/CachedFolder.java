package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached listing of one remote folder.
 */
public final class CachedFolder {

	final List<FileEntry> entries;

	CachedFolder(FileEntry[] listing) {
		// Copied into an ArrayList because Arrays.asList alone is fixed-size and attach would
		// fail.
		this.entries = new ArrayList<FileEntry>(java.util.Arrays.asList(listing));
	}

	/**
	 * Adds a new entry of this folder to its listing.
	 */
	public final synchronized void attach(FtpFile entry) {
		// Locks this folder. entries is visible in the package, so code that reads it concurrently
		// needs the same lock.
		entries.add(entry);
	}
}
