package unnamed;

import java.io.File;

/**
 * Local paths as files.
 */
public final class PathUtils {

	public static File toFile(String path) {
		// A relative path resolves against the process's working directory.
		return new File(path);
	}
}
