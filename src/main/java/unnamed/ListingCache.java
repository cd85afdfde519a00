package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listings of remote folders, by site and path, kept until a folder is refreshed.
 */
public final class ListingCache {

	private static final ListingCache instance = new ListingCache();
	private final Map<String, CachedFolder> folders = new HashMap<String, CachedFolder>();

	public static ListingCache getInstance() {
		return instance;
	}

	private static String keyOf(FileEntry dir) {
		return (dir.getSite() == null ? "" : dir.getSite().getKey()) + dir.getPath();
	}

	public final synchronized void put(FileEntry dir, FileEntry[] listing) {
		folders.put(keyOf(dir), new CachedFolder(listing));
	}

	public final synchronized CachedFolder lookup(FileEntry dir) {
		return dir == null ? null : folders.get(keyOf(dir));
	}

	/**
	 * A copy of the cached listing, or null when the folder is not cached.
	 */
	public final synchronized List getCachedListing(FtpFile dir) {
		CachedFolder folder = lookup(dir);
		if (folder == null)
			return null;
		synchronized (folder) {
			return new ArrayList<FileEntry>(folder.entries);
		}
	}

	public final synchronized void removeFromCache(FtpFile dir) {
		if (dir != null)
			folders.remove(keyOf(dir));
	}
}
