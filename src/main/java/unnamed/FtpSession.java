package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.jclouds.blobstore.domain.StorageMetadata;

/**
 * A session with a site. FTP and FTPS go through commons-net on the control connection of the
 * session; S3, Glacier and Cloud Files sites go through the session's provider. A panel's sessions
 * (openNew) share one connection per site and panel, kept between commands; open gives a session
 * with a connection of its own, which disconnect closes.
 */
public class FtpSession {

	static Log log = LogFactory.getLog(FtpSession.class);

	/** the connections that panels keep: an FTPClient, or the provider of other sites */
	private static final Map<String, Object> shared = new HashMap<String, Object>();

	final FtpSite site;
	private final String sharedKey;
	private FTPClient client = null;
	private FolderHandle folder = null;

	/** false once the session's work was cancelled */
	public volatile boolean active = true;
	public volatile boolean connected = false;
	/** true until the first connect of a panel's session succeeded */
	public boolean initialConnect = true;
	/** the server's working directory after the last login or change of directory */
	public String currentPath = null;
	/** the directory FtpFile last changed to */
	public String workingDirectory = null;
	public LogSink logger = null;
	/** progress reports of the queue item the session works for */
	public LogSink listener = null;
	/** ObjectOps on sites of protocol 6 and 7 */
	public Object commands = null;
	/** the store of S3, Glacier and Cloud Files sites */
	public Object provider = null;
	private long lastAccessTime = 0;

	FtpSession(FtpSite site, String sharedKey) {
		this.site = site;
		this.sharedKey = sharedKey;
	}

	/**
	 * A session for the queue, with a connection of its own.
	 */
	public static ConnectionInfo open(FtpFile dir, FolderHandle folder) {
		ConnectionInfo rc = new ConnectionInfo((FtpSite) dir.getSite(), null);
		rc.setFolder(folder);
		return rc;
	}

	/**
	 * A session of a panel, over the connection the panel keeps for the site.
	 */
	public static FtpSession openNew(FtpFile dir, FolderHandle folder) {
		FtpSite site = (FtpSite) dir.getSite();
		FtpSession rc = new FtpSession(site, site.getKey() + "#" + System.identityHashCode(folder));
		Object connection;
		synchronized (shared) {
			connection = shared.get(rc.sharedKey);
		}
		if (connection instanceof FTPClient) {
			rc.client = (FTPClient) connection;
			if (site.protocol == FtpSite.FTP_SITE_COMMANDS || site.protocol == FtpSite.FTPS_SITE_COMMANDS)
				rc.commands = new ObjectOps(rc.client);
		} else if (connection != null) {
			rc.provider = connection;
			rc.connected = true;
			rc.initialConnect = false;
			rc.currentPath = dir.getPath();
		}
		if (rc.client != null && rc.client.isConnected()) {
			rc.connected = true;
			rc.initialConnect = false;
			try {
				rc.currentPath = rc.client.printWorkingDirectory();
				rc.workingDirectory = rc.currentPath;
			} catch (IOException e) {
				log.warn(e.getMessage());
				close(rc, false);
			}
		}
		rc.setFolder(folder);
		return rc;
	}

	/**
	 * Closes the session's connection; with keep false the panel's shared connection goes too.
	 */
	public static void close(FtpSession session, boolean keep) {
		if (session == null)
			return;
		FTPClient c = session.client;
		if (!keep && session.sharedKey != null) {
			synchronized (shared) {
				shared.remove(session.sharedKey);
			}
		}
		session.connected = false;
		session.client = null;
		session.provider = null;
		if (c != null && c.isConnected()) {
			try {
				c.logout();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
			try {
				c.disconnect();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}
	}

	public final void setFolder(FolderHandle folder) {
		this.folder = folder;
		this.logger = folder == null ? null : SiteRegistry.getInstance().logFor(folder);
	}

	public final void setLastAccessTime(long time) {
		this.lastAccessTime = time;
	}

	/**
	 * Logs in. The reply of a refused step is the message of the FtpException.
	 */
	public void connect() throws FtpException, IOException {
		if (site.isBucketSite()) {
			GlacierStorage storage = new GlacierStorage(site);
			storage.connect();
			connected(storage, "/");
			return;
		}
		if (site.protocol == FtpSite.CLOUD_FILES) {
			RackspaceCloudFilesBlobStore store = new RackspaceCloudFilesBlobStore();
			try {
				store.configure(site);
				store.connect();
			} catch (ListingException e) {
				throw new FtpException(e.getMessage());
			}
			connected(store, "/");
			return;
		}
		FTPClient c = site.isSecure() ? new FTPSClient(false) : new FTPClient();
		if (site.isSecure()) {
			SslTrustManagers managers = SslTrustManagers.getInstance();
			if (managers == null || managers.trustManagers == null)
				throw new FtpException("No certificate stores in " + AppSettings.getInstance().directory);
			((FTPSClient) c).setTrustManager(managers.trustManagers[0]);
			if (managers.keyManagers != null)
				((FTPSClient) c).setKeyManager(managers.keyManagers[0]);
		}
		final LogSink commandLog = logger;
		c.addProtocolCommandListener(new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent event) {
				if (commandLog != null)
					commandLog.info("---> " + (event.getCommand().equalsIgnoreCase("PASS") ? "PASS ****" : event.getMessage().trim()));
			}

			public void protocolReplyReceived(ProtocolCommandEvent event) {
				if (commandLog != null)
					commandLog.info(event.getMessage().trim());
			}
		});
		c.setConnectTimeout(30000);
		try {
			c.connect(site.getHost(), site.getPort());
			if (!FTPReply.isPositiveCompletion(c.getReplyCode()))
				throw new FtpException(c.getReplyString().trim());
			if (site.isSecure()) {
				((FTPSClient) c).execPBSZ(0);
				((FTPSClient) c).execPROT("P");
			}
			if (!c.login(site.getUser(), site.password))
				throw new FtpException(c.getReplyString().trim());
			c.enterLocalPassiveMode();
			c.setFileType(FTP.BINARY_FILE_TYPE);
			currentPath = c.printWorkingDirectory();
		} catch (FtpException e) {
			c.disconnect();
			throw e;
		} catch (IOException e) {
			if (c.isConnected())
				c.disconnect();
			throw e;
		}
		client = c;
		if (site.protocol == FtpSite.FTP_SITE_COMMANDS || site.protocol == FtpSite.FTPS_SITE_COMMANDS)
			commands = new ObjectOps(c);
		connected(c, currentPath);
	}

	/**
	 * Keeps a new connection (an FTPClient or a provider) for the panel's later sessions.
	 */
	private void connected(Object connection, String path) {
		if (connection != client)
			provider = connection;
		if (sharedKey != null) {
			synchronized (shared) {
				shared.put(sharedKey, connection);
			}
		}
		currentPath = path;
		workingDirectory = currentPath;
		connected = true;
		initialConnect = false;
		if (logger != null)
			logger.logSuccess("Connected to " + site.getHost());
	}

	/**
	 * Releases the session. A panel's connection stays open for its next command; the queue's
	 * own connection is closed.
	 */
	public final void disconnect() {
		if (sharedKey == null)
			close(this, false);
		client = null;
	}

	private FTPClient client() throws FtpException, IOException {
		if (client == null || !client.isConnected())
			connect();
		return client;
	}

	private void check(boolean ok) throws FtpException {
		if (!ok)
			throw new FtpException(client.getReplyString().trim());
	}

	/**
	 * The entries of a folder, kept in the listing cache; null when the server cannot list it.
	 */
	public FileEntry[] list(FtpFile dir, boolean forRefresh) {
		try {
			if (site.isRoot()) {
				FileEntry[] listing = site.isBucketSite() ? storage().list(dir, forRefresh) : blobStore().list(dir);
				ListingCache.getInstance().put(dir, listing);
				return listing;
			}
			FTPFile[] files = client().listFiles(dir.getPath());
			if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
				throw new FtpException(client.getReplyString().trim());
			List<FileEntry> rc = new ArrayList<FileEntry>(files.length);
			for (FTPFile f : files) {
				if (f == null || f.getName().equals(".") || f.getName().equals(".."))
					continue;
				FtpFile entry = FtpFile.create((short) (f.isDirectory() ? FtpFile.DIRECTORY : FtpFile.FILE), null, f.getName(),
						f.getSize(), f.getTimestamp() == null ? null : f.getTimestamp().getTime());
				entry.attachToParent(dir);
				entry.setName(f.getName());
				entry.setGroup(f.getGroup());
				entry.setLink(f.getLink());
				entry.setRawListing(f.getRawListing());
				rc.add(entry);
			}
			FileEntry[] listing = rc.toArray(new FileEntry[0]);
			ListingCache.getInstance().put(dir, listing);
			return listing;
		} catch (Exception e) {
			log.error(e.getMessage());
			if (logger != null)
				logger.logError(e.getMessage());
			return null;
		}
	}

	/**
	 * The LIST lines of a folder; null lists the current one.
	 */
	public final String rawList(String path) throws FtpException, IOException {
		if (site.isRoot()) {
			FtpFile dir = FtpFile.forSite(site, path == null ? currentPath : path);
			StringBuilder rc = new StringBuilder();
			for (FileEntry e : site.isBucketSite() ? storage().list(dir, true) : blobStore().list(dir))
				rc.append(((FtpFile) e).getRawListing() == null ? e.getPath() : ((FtpFile) e).getRawListing())
						.append(System.getProperty("line.separator"));
			return rc.toString();
		}
		FTPFile[] files = path == null ? client().listFiles() : client().listFiles(path);
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		StringBuilder rc = new StringBuilder();
		for (FTPFile f : files)
			rc.append(f.getRawListing()).append(System.getProperty("line.separator"));
		return rc.toString();
	}

	public final void sendChangeDirectory(String path) throws FtpException, IOException {
		if (site.isRoot()) {
			String target = FileEntry.normalizePath(FileEntry.combinePath(currentPath, path, '/'), "/");
			if (!site.isBucketSite() && S3Paths.getBucketName(target) != null && !blobStore().isAvailable(S3Paths.getBucketName(target)))
				throw new FtpException("No such container: " + target);
			FtpFile dir = FtpFile.forSite(site, target);
			if (site.isS3() && S3Paths.getBucketName(target) != null) {
				dir.detectType(this);
				if (!dir.isDirectory())
					throw new FtpException("No such folder: " + target);
			}
			currentPath = target;
			return;
		}
		check(client().changeWorkingDirectory(path));
		currentPath = client.printWorkingDirectory();
	}

	public final void setDirectory(String path) throws FtpException, IOException {
		sendChangeDirectory(path);
		workingDirectory = currentPath;
	}

	/**
	 * Reads the server's working directory again.
	 */
	public final void refresh() throws FtpException, IOException {
		if (site.isRoot())
			return;
		currentPath = client().printWorkingDirectory();
	}

	/**
	 * Sends a command as typed; a refusal is the FtpException's message.
	 */
	public final void sendCommand(String command) throws FtpException, IOException {
		if (site.isBucketSite() || site.protocol == FtpSite.CLOUD_FILES) {
			// a vault's listing is a job: ls starts it, or lists the finished one
			if (!site.isBucketSite() || !command.trim().matches("(?i)ls|list"))
				throw new FtpException("This site takes no raw command but ls: " + command);
			storage().list(FtpFile.forSite(site, currentPath), true);
			return;
		}
		int reply = client().sendCommand(command);
		check(!FTPReply.isNegativeTransient(reply) && !FTPReply.isNegativePermanent(reply));
	}

	public final boolean makeDirectory(FtpFile dir, TransferOptions options) throws FtpException, IOException {
		if (site.isBucketSite())
			return storage().makeDirectory(dir, options);
		if (site.isRoot())
			return blobStore().makeDirectory(dir);
		return client().makeDirectory(dir.getPath());
	}

	public final void rename(String from, String to) throws FtpException, IOException {
		if (site.isBucketSite()) {
			storage().rename(from, to);
			return;
		}
		if (site.isRoot()) {
			blobStore().rename(from, to);
			return;
		}
		check(client().rename(from, to));
	}

	public final void delete(FtpFile entry) throws FtpException, IOException {
		if (site.isBucketSite()) {
			storage().delete(entry);
			return;
		}
		if (site.isRoot()) {
			blobStore().delete(entry);
			return;
		}
		check(entry.isDirectory() ? client().removeDirectory(entry.getPath()) : client().deleteFile(entry.getPath()));
	}

	/**
	 * FtpFile.DIRECTORY for a folder, FtpFile.FILE for a file, FtpFile.UNKNOWN when nothing is there.
	 */
	public final short probeType(String path) throws FtpException, IOException {
		FTPFile f = client().mlistFile(path);
		if (f != null)
			return f.isDirectory() ? (short) FtpFile.DIRECTORY : (short) FtpFile.FILE;
		String back = client.printWorkingDirectory();
		if (client.changeWorkingDirectory(path)) {
			client.changeWorkingDirectory(back);
			return FtpFile.DIRECTORY;
		}
		return client.listFiles(path).length == 1 ? (short) FtpFile.FILE : (short) FtpFile.UNKNOWN;
	}

	/**
	 * Copies a remote file into out from offset on, counting the bytes into progress.
	 */
	public final void download(FtpFile source, OutputStream out, long offset, ProgressCounter progress)
			throws ListingException, IOException {
		if (site.isBucketSite()) {
			try (InputStream in = storage().openObject(source.getPath(), offset)) {
				copy(in, out, progress);
			}
			return;
		}
		if (site.isRoot()) {
			try (InputStream in = blobStore().getBlob(source.getPath()).openStream()) {
				in.skipNBytes(offset);
				copy(in, out, progress);
			}
			return;
		}
		client().setRestartOffset(offset);
		InputStream in = client.retrieveFileStream(source.getPath());
		check(in != null);
		try {
			copy(in, out, progress);
		} finally {
			in.close();
		}
		check(client.completePendingCommand());
	}

	/**
	 * Writes in into the remote file, counting the bytes into progress.
	 */
	public final void upload(InputStream in, FtpFile target, ProgressCounter progress) throws FtpException, IOException {
		if (site.protocol == FtpSite.CLOUD_FILES) {
			java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
			copy(in, buffer, progress);
			blobStore().putBlob(target.getPath(), buffer.toByteArray());
			return;
		}
		if (site.isBucketSite()) {
			java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
			copy(in, buffer, progress);
			storage().putObject(target.getPath(), new java.io.ByteArrayInputStream(buffer.toByteArray()));
			return;
		}
		OutputStream out = client().storeFileStream(target.getPath());
		check(out != null);
		try {
			copy(in, out, progress);
		} finally {
			out.close();
		}
		check(client.completePendingCommand());
	}

	private void copy(InputStream in, OutputStream out, ProgressCounter progress) throws FtpAbortException, IOException {
		byte[] buffer = new byte[32768];
		for (int n; (n = in.read(buffer)) > 0;) {
			if (!active)
				throw new FtpAbortException("Transfer aborted");
			out.write(buffer, 0, n);
			if (progress != null)
				progress.add(n);
		}
	}

	/**
	 * Receives the count of bytes moved.
	 */
	public interface ProgressCounter {
		void add(long bytes);
	}

	public boolean transfer(FtpFile file, TransferOptions options) {
		if (provider instanceof GlacierStorage)
			return ((GlacierStorage) provider).transfer(file, options);
		throw new UnsupportedOperationException("Transfers run through the queue.");
	}

	private GlacierStorage storage() throws FtpException, IOException {
		return provider(GlacierStorage.class);
	}

	private BaseBlobStore blobStore() throws FtpException, IOException {
		return provider(BaseBlobStore.class);
	}

	/**
	 * The provider of an S3, Glacier or Cloud Files site, connected on first use.
	 */
	private <T> T provider(Class<T> type) throws FtpException, IOException {
		if (provider == null)
			connect();
		return type.cast(provider);
	}

	/**
	 * The metadata of a Cloud Files container; null when it is not available.
	 */
	public final StorageMetadata getContainerMetadata(String path) throws ListingException, IOException {
		return blobStore().getContainerMetadata(path);
	}

	public final StorageMetadata getBucketMetadata(String path) throws FtpException, IOException {
		return storage().getBucketMetadata(path);
	}

	public final StorageMetadata getMetadata(String path) throws FtpException, IOException {
		return storage().getMetadata(path);
	}

	public final StorageMetadata fetchMetadata(String path) throws FtpException, IOException {
		return storage().getBucketMetadata(path);
	}

	public final AccessControl getAccessControl(FileEntry entry) throws FtpException, IOException {
		return storage().getAccessControl(entry);
	}

	public final String getBucketPolicy(String bucket) throws FtpException, IOException {
		return storage().getBucketPolicy(bucket);
	}

	public final void setBucketLogging(String bucket, LoggingConfig logging, boolean enabled) throws FtpException, IOException {
		storage().setBucketLogging(bucket, logging, enabled);
	}

	public final Distribution[] listDistributions(boolean refresh, FtpFile file) throws FtpException, IOException {
		return storage().listDistributions(refresh, file);
	}
}
