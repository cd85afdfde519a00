package unnamed;

import java.io.File;

/**
 * A relative name joined to a local folder.
 */
public final class FileJoiner {

	public static File join(File dir, String name) {
		return new File(dir, name);
	}
}
