package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A file or folder: a local one, or (in FtpFile) one on a site.
 */
public class FileEntry extends FileObject {

	protected static Log log = LogFactory.getLog(FileEntry.class);

	protected SiteSettings site = null;
	protected String path = null;
	protected short type = FtpFile.NOT_DETECTED;
	protected long size = 0;
	protected boolean resolved = false;

	protected FileEntry() {
	}

	public static FileEntry fromFile(File file) {
		FileEntry rc = file.getName().toLowerCase().endsWith(".zip") ? new ArchiveFile() : new FileEntry();
		rc.path = file.getAbsolutePath();
		rc.resolved = true;
		return rc;
	}

	public static FileEntry fromPath(String path) {
		return fromFile(new File(path));
	}

	/**
	 * The entry named name inside dir, on the same side.
	 */
	public static FileEntry resolveChild(FileEntry dir, String name) {
		if (dir instanceof FtpFile)
			return FtpFile.resolveRelative((FtpFile) dir, name.startsWith("/") ? name.substring(1) : name);
		return fromFile(new File(dir.getPath(), name));
	}

	private File file() {
		return new File(path);
	}

	public static String normalizePath(String path, String separator) {
		if (path == null)
			return null;
		java.util.LinkedList<String> parts = new java.util.LinkedList<String>();
		for (String part : path.split(java.util.regex.Pattern.quote(separator))) {
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals("..")) {
				if (parts.isEmpty())
					return null;
				parts.removeLast();
			} else
				parts.add(part);
		}
		return separator + String.join(separator, parts);
	}

	/**
	 * The child path under parent; a child that starts with the separator is already absolute.
	 */
	public static String combinePath(String parent, String child, char separator) {
		if (child.startsWith(String.valueOf(separator)))
			return child;
		if (parent.endsWith(String.valueOf(separator)))
			return parent + child;
		return parent + separator + child;
	}

	/**
	 * Reads a site URL, scheme://user:password@host:port/path, into this entry's site and path.
	 *
	 * @return false when the text is no URL.
	 */
	public final boolean parseUrl(String url, String defaultScheme) {
		if (url.indexOf("://") < 0)
			url = defaultScheme + url;
		java.net.URI uri;
		try {
			uri = new java.net.URI(url);
		} catch (java.net.URISyntaxException e) {
			log.error(e.getMessage());
			return false;
		}
		FtpSite s = (FtpSite) site;
		if (uri.getHost() == null || !s.setScheme(uri.getScheme()))
			return false;
		s.host = uri.getHost();
		s.port = uri.getPort();
		String userInfo = uri.getRawUserInfo();
		if (userInfo != null) {
			int colon = userInfo.indexOf(':');
			s.user = java.net.URLDecoder.decode(colon < 0 ? userInfo : userInfo.substring(0, colon),
					java.nio.charset.StandardCharsets.UTF_8);
			if (colon >= 0)
				s.password = java.net.URLDecoder.decode(userInfo.substring(colon + 1),
						java.nio.charset.StandardCharsets.UTF_8);
		}
		if (uri.getQuery() != null)
			s.propertiesText = uri.getQuery().replace('&', '\n');
		for (String option : s.propertiesText.split("\n"))
			if (option.startsWith("type="))
				s.type = Integer.parseInt(option.substring(5));
		String p = uri.getPath();
		this.path = StringUtil.isEmpty(p) ? "/" : normalizePath(p, "/");
		s.initialPath = this.path.equals("/") ? "" : this.path;
		this.type = FtpFile.DIRECTORY;
		SiteRegistry.getInstance().addSite(s);
		return true;
	}

	public void setSite(SiteSettings site) {
		this.site = site;
	}

	@Override
	public SiteSettings getSite() {
		return site;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return file().getName();
	}

	public final String getFileName() {
		return getDisplayName();
	}

	public final String getLabel() {
		return getDisplayName();
	}

	/**
	 * The name, or the last part of the path when the entry has no name of its own.
	 */
	public final String getDisplayName() {
		String name = getName();
		return StringUtil.isEmpty(name) ? baseName(path) : name;
	}

	/**
	 * The last part of a '/' or local path; the root is its own name.
	 */
	protected static String baseName(String path) {
		if (path == null || path.length() <= 1)
			return path;
		String p = path.endsWith("/") || path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
		return p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf(File.separatorChar)) + 1);
	}

	/**
	 * The path to send to the server for a change of directory.
	 */
	public final String resolvePath() throws IOException {
		if (path == null)
			throw new IOException("No path");
		return path;
	}

	public FileEntry getParentFile() {
		File parent = file().getParentFile();
		return parent == null ? null : fromFile(parent);
	}

	public final FileEntry getParent() {
		return getParentFile();
	}

	public FileEntry getRoot() {
		return fromFile(file().toPath().getRoot().toFile());
	}

	public String getSeparatorString() {
		return File.separator;
	}

	public char getSeparatorChar() {
		return File.separatorChar;
	}

	public boolean isRemote() {
		return site != null;
	}

	public final boolean isArchive() {
		return this instanceof ArchiveFile;
	}

	public boolean isFile() {
		return file().isFile();
	}

	public boolean isDirectory() {
		return file().isDirectory();
	}

	@Override
	public boolean isBucket() {
		return false;
	}

	public final boolean isLink() {
		return getLink() != null;
	}

	public final boolean isKnownType() {
		return isFile() || isDirectory() || isBucket();
	}

	public final boolean hasDetails() {
		return getGroup() != null;
	}

	public final boolean hasSortKey() {
		return SiteRegistry.getInstance().getSortKeys() != null;
	}

	public String getLink() {
		return null;
	}

	public String getGroup() {
		return null;
	}

	public Date getModifiedDate() {
		return isRemote() ? null : new Date(file().lastModified());
	}

	public boolean setModifiedDate(Date date) {
		return file().setLastModified(date.getTime());
	}

	public long getSize() {
		return file().length();
	}

	public final long getStoredSize() {
		return getSize();
	}

	/**
	 * The bytes of this entry and, for a local folder, of everything below it.
	 */
	public final long getTotalSize() {
		if (isRemote() || !isDirectory())
			return getSize();
		long total = 0;
		File[] children = file().listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			total += fromFile(children[i]).getTotalSize();
		return total;
	}

	public boolean canRead() {
		return file().canRead();
	}

	public boolean canWrite() {
		return file().canWrite();
	}

	public boolean exists() {
		return file().exists();
	}

	public boolean createNewFile() throws FtpAbortException, IOException {
		return file().createNewFile();
	}

	public final boolean delete() throws FtpAbortException {
		return file().delete();
	}

	public boolean delete(FtpSession session) throws FtpAbortException {
		return delete();
	}

	public boolean renameTo(FileEntry dst, FtpSession session) throws FtpAbortException {
		return file().renameTo(new File(dst.getPath()));
	}

	public String getAbsolutePath(boolean standardize, boolean useTarget) {
		return file().getAbsolutePath();
	}

	public void traverse(ListingOptions cb, int depth, TransferContext context) throws FtpAbortException {
		throw new UnsupportedOperationException("A local entry is not walked.");
	}

	public boolean transferTo(TransferOptions options, FtpSession session) {
		throw new UnsupportedOperationException("A local entry is not sent through a session.");
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		FileEntry that = (FileEntry) o;
		return java.util.Objects.equals(path, that.path)
				&& (site == null ? that.site == null : that.site != null && site.getKey().equals(that.site.getKey()));
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
