package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.options.CopyOptions;
import org.jclouds.blobstore.options.ListContainerOptions;

/**
 * A site's blob store reached through jclouds: the provider, the context built for the site's
 * identity and credential, and the jclouds BlobStore of that context. A blob path is
 * "/container/key", the key holding any further slashes.
 */
public abstract class BaseBlobStore {

	/**
	 * Logs under the concrete subclass's name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	protected ServerInfo serverInfo = null;

	protected String provider;

	protected BlobStoreContext context = null;

	protected BlobStore blobStore = null;

	protected BaseBlobStore(String provider) {
		this.provider = provider;
	}

	/**
	 * Only stores the site's info; the connection is made later, by onAction.
	 */
	public void configure(ServerInfo _serverInfo) throws IOException, ListingException {
		serverInfo = _serverInfo;
	}

	protected abstract BlobStoreContext createContext(String identity, String credential);

	public abstract void connect() throws IOException, ListingException;

	public abstract BlobEntry getBlob(String blobPath) throws IOException, ListingException;

	public abstract StorageMetadata getContainerMetadata(String blobPath) throws ListingException, IOException;

	public abstract void updateObjectMetadata(String blobPath, StorageMetadata metadata)
			throws IOException, ListingException;

	public abstract void updateContainerMetadata(String blobPath, StorageMetadata metadata)
			throws ListingException, IOException;

	/**
	 * Called first by every action. An action that needs the connection connects when there is
	 * none yet; one that does not (connect itself) closes the context of an earlier connection.
	 */
	protected void onAction(boolean needsConnection) throws IOException, ListingException {
		if (needsConnection) {
			if (context == null) {
				// An action counts as connected when context is not null, so connect() must set
				// context or every action connects again.
				connect();
			}
			return;
		}

		if (context != null) {
			context.close();
			context = null;
			// blobStore is cleared along with context so that no call reaches the closed context.
			blobStore = null;
		}
	}

	/**
	 * Logs a request as it goes out (request true) and the answer it got (request false).
	 */
	protected void report(String message, boolean request) {
		logger.info((request ? "> " : "< ") + message);
	}

	/**
	 * IOException and ListingException are rethrown as they are, and any other failure of the
	 * service as a ListingException with its message. An IllegalArgumentException (a failed
	 * precondition, or a name the request cannot be built from) is only reported, and the
	 * action then ends without a result.
	 */
	protected void handleError(Exception e) throws IOException, ListingException {
		// Every failure is reported before it is sorted.
		report("Failed: " + e.getMessage(), false);

		if (e instanceof IOException) {
			throw (IOException) e;
		}
		if (e instanceof ListingException) {
			throw (ListingException) e;
		}
		if (e instanceof IllegalArgumentException) {
			logger.warn(e.getMessage());
			// This is the only normal return, so a caller that needs a result must supply an empty
			// one after handleError.
			return;
		}

		logger.error(e.getMessage(), e);
		// Only the message travels on; the stack trace is logged here.
		throw new ListingException(e.getMessage());
	}

	/**
	 * "/container/key" gives "container/key": the path without its leading slashes.
	 */
	protected String toContainerName(String blobPath) {
		// A null path is treated as the root "".
		String name = blobPath == null ? "" : blobPath;
		// All leading slashes are removed, so "//a/b" gives "a/b".
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		return name;
	}

	/**
	 * The container of "container/key", or null for the account itself ("").
	 */
	protected String getContainerId(String containerName) {
		int slash = containerName.indexOf('/');
		// For example, "photos/trip/a.jpg" gives "photos".
		String id = slash < 0 ? containerName : containerName.substring(0, slash);
		return id.length() == 0 ? null : id;
	}

	/**
	 * The key of "container/key", or null when the name is a container alone.
	 */
	protected String getObjectKey(String containerName) {
		int slash = containerName.indexOf('/');
		// "photos" and "photos/" are a container alone; "photos/a" gives "a".
		if (slash < 0 || slash == containerName.length() - 1) {
			return null;
		}
		return containerName.substring(slash + 1);
	}

	protected boolean isAvailable(String containerId) {
		// Needs blobStore, which is null until the store is connected.
		return blobStore.containerExists(containerId);
	}

	/**
	 * Creates the container of a blob path when it is missing. The root ("/") names the account,
	 * which always exists: listing its containers checks that it answers.
	 */
	protected void createContainer(String blobPath) {
		String containerId = getContainerId(toContainerName(blobPath));
		if (containerId == null) {
			// Only the request matters here; a failure throws.
			blobStore.list();
			return;
		}
		// A null location leaves the choice of location to the provider.
		blobStore.createContainerInLocation(null, containerId);
	}

	/**
	 * Puts the user metadata in the form the service keeps it: keys trimmed and lower-case (as
	 * they are read back), blank keys dropped, and a missing value sent empty, which removes that
	 * entry from a container.
	 */
	protected void prepareMetadata(StorageMetadata metadata) {
		Map<String, String> userMetadata = metadata.getUserMetadata();
		Map<String, String> prepared = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : userMetadata.entrySet()) {
			String key = entry.getKey() == null ? "" : entry.getKey().trim().toLowerCase();
			if (key.length() == 0) {
				continue;
			}
			// Keys that become equal after this step collapse into one, and the last value wins:
			// "Color" and " color" give a single key "color".
			prepared.put(key, entry.getValue() == null ? "" : entry.getValue().trim());
		}
		// Replaces the metadata's own map in place, so that map must be modifiable.
		userMetadata.clear();
		userMetadata.putAll(prepared);
	}

	/**
	 * The entries of a folder: at the root the containers, in a container its folders (the key
	 * prefixes up to the next "/") and blobs. This and the methods below need the store connected.
	 */
	public FileEntry[] list(FtpFile dir) {
		String name = toContainerName(dir.getPath());
		String containerId = getContainerId(name);
		List<FileEntry> rc = new ArrayList<FileEntry>();
		if (containerId == null) {
			// At the root, every container becomes a BUCKET entry of size 0.
			for (StorageMetadata m : blobStore.list()) {
				rc.add(entry(dir, FtpFile.BUCKET, "/" + m.getName(), m.getName(), 0L, m.getCreationDate()));
			}
			return rc.toArray(new FileEntry[0]);
		}
		String key = getObjectKey(name);
		// Key "a" and key "a/" both list the contents under "a/".
		String prefix = key == null ? "" : (key.endsWith("/") ? key : key + "/");
		// The "/" delimiter returns each deeper key prefix once, as a folder, instead of every
		// blob below it.
		ListContainerOptions options = ListContainerOptions.Builder.prefix(prefix).delimiter("/");
		// Pages are followed by marker until the store gives none; each page is added before that
		// check.
		for (PageSet<? extends StorageMetadata> page = blobStore.list(containerId, options);; page = blobStore
				.list(containerId, options.afterMarker(page.getNextMarker()))) {
			for (StorageMetadata m : page) {
				// Anything that is not a BLOB counts as a folder.
				boolean folder = m.getType() != StorageType.BLOB;
				String entryName = m.getName().substring(prefix.length(),
						m.getName().length() - (folder && m.getName().endsWith("/") ? 1 : 0));
				// The folder's own marker blob ("a/" under "a/") reduces to "" and is skipped.
				if (entryName.length() > 0) {
					rc.add(entry(dir, folder ? FtpFile.DIRECTORY : FtpFile.FILE, "/" + containerId + "/" + prefix + entryName,
							entryName, m.getSize() == null ? 0L : m.getSize().longValue(), folder ? null : m.getLastModified()));
				}
			}
			if (page.getNextMarker() == null) {
				return rc.toArray(new FileEntry[0]);
			}
		}
	}

	private static FtpFile entry(FtpFile dir, int type, String path, String name, long size, Date date) {
		FtpFile rc = FtpFile.create((short) type, null, path, size, date);
		rc.attachToParent(dir);
		rc.setName(name);
		return rc;
	}

	/**
	 * Makes a container ("/container") or a folder in it ("/container/a/b"), the folder as an
	 * empty blob whose name ends in "/".
	 */
	public boolean makeDirectory(FtpFile dir) {
		String name = toContainerName(dir.getPath());
		String key = getObjectKey(name);
		if (key == null) {
			createContainer(dir.getPath());
		} else {
			blobStore.putBlob(getContainerId(name),
					blobStore.blobBuilder(key.endsWith("/") ? key : key + "/").payload(new byte[0]).build());
		}
		// Always true; failures surface as exceptions from the store.
		return true;
	}

	/**
	 * Writes the bytes as the blob "/container/key".
	 */
	public void putBlob(String blobPath, byte[] data) {
		String name = toContainerName(blobPath);
		// For example, "/photos/a.jpg" writes the key "a.jpg" in photos.
		blobStore.putBlob(getContainerId(name), blobStore.blobBuilder(getObjectKey(name)).payload(data).build());
	}

	/**
	 * Renames a blob: it is copied to its new key and the old one removed. A folder ("key/") has
	 * its entries moved one by one by the queue; its own blob is moved where there is one.
	 */
	public void rename(String from, String to) throws FtpException {
		String name = toContainerName(from);
		String toName = toContainerName(to);
		String key = getObjectKey(name);
		// Both the source and the target must name a key.
		if (key == null || getObjectKey(toName) == null) {
			throw new FtpException("A container cannot be renamed");
		}
		// A folder with no marker blob has nothing to move here.
		if (key.endsWith("/") && !blobStore.blobExists(getContainerId(name), key)) {
			return;
		}
		// The copy comes before the remove, so a failed copy leaves the original in place. A
		// failure between the two steps leaves both blobs.
		blobStore.copyBlob(getContainerId(name), key, getContainerId(toName), getObjectKey(toName), CopyOptions.NONE);
		blobStore.removeBlob(getContainerId(name), key);
	}

	/**
	 * Deletes a blob, a folder's blob, or an empty container.
	 */
	public void delete(FtpFile entry) throws FtpException {
		String name = toContainerName(entry.getPath());
		String key = getObjectKey(name);
		if (key == null) {
			// deleteContainerIfEmpty returns false while the container still holds blobs.
			if (!blobStore.deleteContainerIfEmpty(getContainerId(name))) {
				throw new FtpException("Container " + getContainerId(name) + " is not empty");
			}
		} else {
			// A folder's path may lack the trailing slash that its marker blob's key has.
			blobStore.removeBlob(getContainerId(name), entry.isDirectory() && !key.endsWith("/") ? key + "/" : key);
		}
	}
}
