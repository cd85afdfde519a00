package unnamed;

/**
 * Splits an S3 path "/bucket/key..." into its bucket and key.
 */
public final class S3Paths {

	/**
	 * The bucket of "/bucket/a/b", or null for the root.
	 */
	public static String getBucketName(String path) {
		// A leading slash is optional: "bucket/a" and "/bucket/a" give "bucket". Both "" and "/"
		// give null.
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (p.length() == 0)
			return null;
		int slash = p.indexOf('/');
		return slash < 0 ? p : p.substring(0, slash);
	}

	/**
	 * The key of "/bucket/a/b" ("a/b"), or null when the path names the bucket only.
	 */
	public static String getKeyPath(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.indexOf('/');
		// "/bucket" and "/bucket/" give null; "/bucket/a/" gives "a/".
		if (slash < 0 || slash == p.length() - 1)
			return null;
		return p.substring(slash + 1);
	}

	public static boolean isRootPath(String path) {
		return getBucketName(path) == null;
	}
}
