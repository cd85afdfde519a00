package unnamed;

import java.io.File;

/**
 * An entry that the queue handlers work on: a local file or a remote entry.
 */
public abstract class FileObject {

	public abstract String getName();

	public abstract String getPath();

	public abstract SiteSettings getSite();

	public abstract boolean isBucket();

	public abstract boolean isFile();

	public static FileEntry of(File file) {
		return FileEntry.fromFile(file);
	}

	/**
	 * The place of entry under target: its path relative to sourceRoot, joined to the target's path.
	 */
	public static FileEntry of(FtpFile entry, FileObject sourceRoot, FileObject target) {
		String relative = entry.getPath().substring(sourceRoot.getPath().length());
		return FileEntry.resolveChild((FileEntry) target, relative);
	}
}
