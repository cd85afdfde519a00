package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The store behind an S3 or a Glacier site: buckets, folders and objects with their storage class,
 * restores, ACLs, bucket policy and logging, CloudFront distributions; on a Glacier site, vaults
 * and their archives as the vault's inventory lists them. Paths are "/bucket/key" and "/vault/key".
 */
public class GlacierStorage extends GlacierClient {

	/**
	 * One mapper is shared by all instances for both reading and writing.
	 */
	private static final ObjectMapper json = new ObjectMapper();

	public GlacierStorage(ServerInfo serverInfo) {
		super(serverInfo);
	}

	/**
	 * GLACIER and DEEP_ARCHIVE objects must be restored before they can be read.
	 */
	public static boolean isArchiveClass(String storageClass) {
		// The listing sets a vault archive's owner to "GLACIER", so such entries count as archived
		// too.
		return "GLACIER".equals(storageClass) || "DEEP_ARCHIVE".equals(storageClass);
	}

	/**
	 * Whether an entry whose storage class is storageClass is archived.
	 */
	public static boolean isArchived(String storageClass) {
		return isArchiveClass(storageClass);
	}

	private void s3Only(String what) throws FtpException {
		// Glacier sites are refused as well, not only FTP ones.
		if (!serverInfo.isS3())
			throw new FtpException(what + " is not available on this site");
	}

	private static String bucketOf(String path) throws FtpException {
		String bucket = S3Paths.getBucketName(path);
		if (bucket == null)
			throw new FtpException("No bucket in path " + path);
		return bucket;
	}

	/**
	 * The object at "/bucket/key", or the folder when the path ends in "/": its headers
	 * (x-amz-storage-class, x-amz-restore, ...) as user metadata; null when it is not there.
	 */
	public StorageMetadata getBucketMetadata(String path) throws FtpException, IOException {
		s3Only("Object metadata");
		String key = S3Paths.getKeyPath(path);
		if (key == null)
			throw new FtpException("No object key in path " + path);
		try {
			Map<String, String> headers = amazonClient.headObject(bucketOf(path), key);
			if (headers == null)
				return null;
			boolean folder = key.endsWith("/");
			Date modified = parseHttpDate(headers.get("Last-Modified"));
			// A folder's metadata comes from its "/" marker object. The headers become the user
			// metadata.
			return new StorageMetadataImpl(folder ? StorageType.FOLDER : StorageType.BLOB, key, key, null, null,
					null, modified, modified, headers, Long.valueOf(headers.get("Content-Length")));
		} catch (RuntimeException e) {
			// serviceFailure throws an FtpException for service errors and returns any other
			// exception, which is then rethrown unchanged.
			throw serviceFailure(e);
		}
	}

	/**
	 * The bucket of "/bucket"; null when there is no such bucket.
	 */
	public StorageMetadata getMetadata(String path) throws FtpException, IOException {
		s3Only("Bucket metadata");
		String bucket = bucketOf(path);
		Date created = amazonClient.headBucket(bucket);
		if (created == null)
			return null;
		return new StorageMetadataImpl(StorageType.CONTAINER, bucket, bucket, null, null, null, created, created,
				new HashMap<String, String>());
	}

	private static Date parseHttpDate(String text) {
		// A new format is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps English day and month names parsable under any default locale, as in "Tue, 15 Nov
		// 1994 08:12:31 GMT".
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return f.parse(text);
		} catch (ParseException e) {
			// An unparsable header gives a null date, not an error.
			return null;
		}
	}

	private static Date parseIsoDate(String text) {
		// Milliseconds are required, as in "2012-03-20T17:03:43.221Z". Without them the date is
		// null.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A service error as an FtpException whose cause it is; other errors go on as they are.
	 */
	private static RuntimeException serviceFailure(RuntimeException e) throws FtpException {
		if (e instanceof GlacierServiceException || e instanceof com.amazonaws.AmazonServiceException)
			throw failure(e);
		return e;
	}

	private FtpFile entry(FtpFile dir, short type, String path, String name, long size, Date date) {
		FtpFile rc = FtpFile.create(type, null, path, size, date);
		// The entry is attached to dir before it is named.
		rc.attachToParent(dir);
		rc.setName(name);
		return rc;
	}

	/**
	 * The entries of a folder: at the root the buckets (the vaults on a Glacier site), in a bucket
	 * its folders and objects with their storage class as owner; in a vault the archives of its
	 * last inventory.
	 */
	public FileEntry[] list(FtpFile dir, boolean forRefresh) throws FtpException, IOException {
		String path = dir.getPath();
		String bucket = S3Paths.getBucketName(path);
		List<FileEntry> rc = new ArrayList<FileEntry>();
		try {
			if (bucket == null) {
				// At the root, each bucket or vault costs one more call, for its creation date.
				List<String> names = serverInfo.isGlacier() ? amazonClient.listVaults() : amazonClient.listBuckets();
				for (String name : names) {
					Date created = serverInfo.isGlacier() ? amazonClient.describeVault(name) : amazonClient.headBucket(name);
					rc.add(entry(dir, (short) FtpFile.BUCKET, "/" + name, name, 0L, created));
				}
			} else if (serverInfo.isGlacier()) {
				listVault(dir, bucket, rc);
			} else {
				String key = S3Paths.getKeyPath(path);
				// The key becomes a prefix with one trailing "/". For example, "a/b" becomes
				// "a/b/", and the bucket itself becomes "".
				String prefix = key == null ? "" : (key.endsWith("/") ? key : key + "/");
				for (AwsStandIn.ObjectSummary o : amazonClient.listObjects(bucket, prefix)) {
					// The prefix and a folder's trailing "/" are stripped. For example, with
					// prefix "a/", "a/c/" becomes "c".
					String name = o.key.substring(prefix.length(), o.key.length() - (o.folder ? 1 : 0));
					FtpFile e = entry(dir, (short) (o.folder ? FtpFile.DIRECTORY : FtpFile.FILE),
							"/" + bucket + "/" + prefix + name, name, o.size, o.lastModified);
					if (!o.folder) {
						// The storage class is carried as the owner. The raw listing is written
						// under "Key" so that resolveKey can read it.
						e.setOwner(o.storageClass);
						ObjectNode raw = json.createObjectNode();
						raw.put("Key", o.key);
						raw.put("Size", o.size);
						raw.put("StorageClass", o.storageClass);
						e.setRawListing(json.writeValueAsString(raw));
					}
					rc.add(e);
				}
			}
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
		return rc.toArray(new FileEntry[0]);
	}

	/**
	 * A vault's listing is its last finished inventory; without one an inventory retrieval is
	 * started, and the listing is refused until it finished.
	 */
	private void listVault(FtpFile dir, String vault, List<FileEntry> rc) throws FtpException, IOException {
		JobStatusResponse inventory = null;
		// The first finished inventory job is used. If none is finished, the last unfinished one
		// seen remains.
		for (JobStatusResponse job : amazonClient.listJobs(vault)) {
			if ("InventoryRetrieval".equals(job.action)) {
				inventory = job;
				if (job.done.booleanValue())
					break;
			}
		}
		if (inventory == null) {
			String jobId = amazonClient.initiateJob(vault, new JobParameters().setType("inventory-retrieval").setFormat("JSON"));
			// The listing is refused until the new job has finished.
			throw new FtpException("Inventory retrieval job " + jobId + " started for vault " + vault
					+ "; list the vault again when it has finished");
		}
		if (!inventory.done.booleanValue())
			throw new FtpException("Inventory retrieval job " + inventory.jobId + " for vault " + vault + " is in progress");
		JsonNode doc = json.readTree(amazonClient.getJobOutput(vault, inventory.jobId));
		List<StorageObject> archives = new ArrayList<StorageObject>();
		// An archive's key is its description. Its id is kept for deleting it.
		for (JsonNode a : doc.path("ArchiveList"))
			archives.add(new StorageObject(a.path("ArchiveId").asText(), a.path("ArchiveDescription").asText(),
					a.path("Size").asLong(), parseIsoDate(a.path("CreationDate").asText())));
		// The whole vault is cached before filtering by folder, because delete finds archive ids
		// there.
		ObjectCache.getInstance().put(serverInfo, serverInfo.getHost(), vault, archives);

		String key = findObjectKey(dir.getPath());
		String prefix = key == null ? "" : (key.endsWith("/") ? key : key + "/");
		Set<String> folders = new LinkedHashSet<String>();
		// For example, with prefix "a/", "a/b/c" yields folder "b" and "a/d" yields file "d". Each
		// folder is added once, in order of first appearance.
		for (int i = 0; i < archives.size(); i++) {
			StorageObject o = archives.get(i);
			if (!o.key.startsWith(prefix))
				continue;
			String rest = o.key.substring(prefix.length());
			int slash = rest.indexOf('/');
			if (slash >= 0) {
				if (folders.add(rest.substring(0, slash)))
					rc.add(entry(dir, (short) FtpFile.DIRECTORY, "/" + vault + "/" + prefix + rest.substring(0, slash),
							rest.substring(0, slash), 0L, null));
				continue;
			}
			FtpFile e = entry(dir, (short) FtpFile.FILE, "/" + vault + "/" + o.key, rest, o.size, o.creationDate);
			e.setOwner("GLACIER");
			// Index i matches because archives were built from ArchiveList in the same order.
			e.setRawListing(doc.path("ArchiveList").get(i).toString());
			rc.add(e);
		}
	}

	/**
	 * Makes a bucket ("/bucket") or a folder ("/bucket/a/b") with the options' ACL; on a Glacier site
	 * a vault.
	 */
	public boolean makeDirectory(FtpFile dir, TransferOptions options) throws FtpException, IOException {
		String path = dir.getPath();
		String bucket = bucketOf(path);
		String key = S3Paths.getKeyPath(path);
		// Without options or an ACL, acl is null.
		String acl = options == null || options.acl == null ? null : options.acl.cannedAcl;
		try {
			if (serverInfo.isGlacier()) {
				if (key != null)
					throw new FtpException("A Glacier vault has no folders");
				amazonClient.createVault(bucket);
			} else if (key == null)
				amazonClient.createBucket(bucket, acl);
			else
				amazonClient.putFolder(bucket, key.endsWith("/") ? key : key + "/", acl);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
		return true;
	}

	/**
	 * The ACL of a bucket or folder, for a new folder made in it.
	 */
	public AccessControl getAccessControl(FileEntry entry) throws FtpException, IOException {
		s3Only("ACL");
		String path = entry.getPath();
		String key = S3Paths.getKeyPath(path);
		// The root has no ACL, but the S3-only check still applies.
		if (S3Paths.getBucketName(path) == null)
			return null;
		try {
			return new AccessControl(amazonClient.getAcl(bucketOf(path), key == null ? null : (key.endsWith("/") ? key : key + "/")));
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * Deletes an object, an empty folder or an empty bucket; on a Glacier site an archive of the
	 * vault's inventory or an empty vault.
	 */
	public void delete(FtpFile file) throws FtpException, IOException {
		String path = file.getPath();
		String bucket = bucketOf(path);
		String key = S3Paths.getKeyPath(path);
		try {
			if (serverInfo.isGlacier()) {
				if (key == null) {
					amazonClient.deleteVault(bucket);
					return;
				}
				// The archive id comes only from the cache that listVault fills, so the vault must
				// have been listed first.
				StorageObject o = ObjectCache.getInstance().lookup(serverInfo, serverInfo.getHost(), bucket, key);
				if (o == null)
					throw new FtpException("Archive " + key + " is not in the inventory of vault " + bucket);
				amazonClient.deleteArchive(bucket, o.archiveId);
			} else if (key == null)
				amazonClient.deleteBucket(bucket);
			else
				amazonClient.deleteObject(bucket, file.isDirectory() && !key.endsWith("/") ? key + "/" : key);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * Moves an object, or a folder's marker when both paths end in "/" (the queue moves the
	 * objects of a folder one by one first).
	 */
	public void rename(String from, String to) throws FtpException, IOException {
		s3Only("Rename");
		String key = S3Paths.getKeyPath(from);
		String toKey = S3Paths.getKeyPath(to);
		if (key == null || toKey == null)
			throw new FtpException("A bucket cannot be renamed");
		try {
			// Both paths need a key. They may lie in different buckets.
			amazonClient.moveObject(bucketOf(from), key, bucketOf(to), toKey);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * Asks for a temporary copy of the archived object at path.
	 */
	public void restoreObject(String path, RestoreRequest request) throws FtpException, IOException {
		s3Only("Restore");
		String key = S3Paths.getKeyPath(path);
		if (key == null)
			throw new FtpException("No object key in path " + path);
		try {
			amazonClient.restoreObject(bucketOf(path), key, request.days, request.tier);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * The bucket's policy text.
	 */
	public String getBucketPolicy(String bucket) throws FtpException, IOException {
		s3Only("Bucket policy");
		try {
			return amazonClient.getBucketPolicy(bucket);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * Turns the bucket's access logging on into the config's bucket and prefix, or off.
	 */
	public void setBucketLogging(String bucket, LoggingConfig logging, boolean enabled) throws FtpException, IOException {
		s3Only("Bucket logging");
		try {
			if (enabled)
				amazonClient.putBucketLogging(bucket, logging.targetBucket, logging.targetPrefix);
			else
				amazonClient.putBucketLogging(bucket, null, null);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * The CloudFront distributions (streaming ones when streaming is true) whose origin is the
	 * bucket of file.
	 */
	public Distribution[] listDistributions(boolean streaming, FtpFile file) throws FtpException, IOException {
		s3Only("CloudFront");
		String bucket = bucketOf(file.getPath());
		List<Distribution> rc = new ArrayList<Distribution>();
		for (Properties p : amazonClient.listDistributions()) {
			String origin = p.getProperty("origin", "");
			// The origin matches the bucket name or an S3 domain of it. For example, bucket
			// "photos" matches "photos.s3.amazonaws.com".
			if (!origin.equals(bucket) && !origin.startsWith(bucket + ".s3"))
				continue;
			if (streaming != Boolean.parseBoolean(p.getProperty("streaming", "false")))
				continue;
			rc.add(new Distribution(p.getProperty("id"), p.getProperty("domainName"), origin,
					Boolean.parseBoolean(p.getProperty("enabled", "true")), p.getProperty("comment", "")));
		}
		return rc.toArray(new Distribution[0]);
	}

	/**
	 * Invalidates the objects at paths ("/key") on the distribution; the invalidation's id.
	 */
	public String invalidate(Distribution distribution, List<String> paths) throws FtpException, IOException {
		try {
			return amazonClient.createInvalidation(distribution.id, paths);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	private String objectKey(String path) throws FtpException {
		s3Only("Object transfer");
		String key = S3Paths.getKeyPath(path);
		if (key == null)
			throw new FtpException("No object key in path " + path);
		return key;
	}

	/**
	 * The bytes of the object at path from offset on.
	 */
	public InputStream openObject(String path, long offset) throws FtpException, IOException {
		try {
			// Arguments are evaluated left to right, so a path without a bucket fails before the
			// site check in objectKey.
			return amazonClient.getObject(bucketOf(path), objectKey(path), offset);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	public void putObject(String path, InputStream in) throws FtpException, IOException {
		try {
			amazonClient.putObject(bucketOf(path), objectKey(path), in);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * The output of the finished retrieval job jobId of the vault at path: an archive or an
	 * inventory.
	 */
	public InputStream openJobOutput(String path, String jobId) throws FtpException, IOException {
		try {
			// The whole job output is held in memory.
			return new java.io.ByteArrayInputStream(amazonClient.getJobOutput(vaultNameFor(path), jobId));
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * Sets headers and user metadata (x-amz-meta-*) on the object at path, keeping the others it
	 * has: S3 copies the object onto itself with the metadata replaced.
	 */
	public void updateMetadata(String path, Map<String, String> headers) throws FtpException, IOException {
		StorageMetadata current = getBucketMetadata(path);
		if (current == null)
			throw new FtpException("No object at " + path);
		// The map ignores case, so a given "Content-Type" replaces a stored "content-type".
		Map<String, String> rc = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, String> e : current.getUserMetadata().entrySet()) {
			String name = e.getKey().toLowerCase(Locale.ROOT);
			// Because && binds before ||, content-length is excluded only among content-* headers.
			// Other stored headers, such as Last-Modified, are dropped.
			if (name.startsWith("x-amz-meta-") || name.startsWith("content-") && !name.equals("content-length")
					|| name.equals("cache-control") || name.equals("expires"))
				rc.put(e.getKey(), e.getValue());
		}
		// The given headers override the kept ones.
		rc.putAll(headers);
		try {
			amazonClient.replaceMetadata(bucketOf(path), S3Paths.getKeyPath(path), rc);
		} catch (RuntimeException e) {
			throw serviceFailure(e);
		}
	}

	/**
	 * Makes a folder that a transfer needs; object transfers run through the queue.
	 */
	public boolean transfer(FtpFile file, TransferOptions options) {
		if (!file.isDirectory())
			throw new UnsupportedOperationException("Object transfers run through the queue");
		try {
			return makeDirectory(file, options);
		} catch (Exception e) {
			// Failures are logged and reported as false instead of being thrown.
			log.error(e.getMessage(), e);
			return false;
		}
	}
}
