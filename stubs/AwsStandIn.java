// Stands in for the AWS services the program talks to: S3 (buckets, objects, storage class, restore,
// ACL, bucket policy, bucket logging), Glacier (vaults, archives, retrieval jobs), SQS, SNS and
// CloudFront. It runs in process, without a network, and keeps its whole state as files under the
// folder that the system property aws.standin.dir names, so a person can lay it out before starting:
//
//   s3/<bucket>/<key>                           an object; sub-folders are folders (keys "a/b/")
//   s3meta/<bucket>/bucket.properties           acl=<canned ACL> of the bucket
//   s3meta/<bucket>/policy.json                 the bucket policy
//   s3meta/<bucket>/logging.properties          targetBucket, targetPrefix (bucket logging on)
//   s3meta/<bucket>/objects/<key>.properties    storage-class=STANDARD|GLACIER|DEEP_ARCHIVE|...,
//                                               acl=..., meta.<name>=<user metadata>,
//                                               header.<Content-Type|Cache-Control|...>, and the
//                                               restore-date, restore-days, restore-tier a restore
//                                               writes (a folder "a/b/" has objects/a/b/.properties)
//   credentials.properties                      <access key>=<secret key>; when this file is there,
//                                               only the keys it names are let in
//   glacier/<vault>/<description>               an archive; its description is its path in the vault
//   glacier-jobs/<jobId>.properties             retrieval jobs; statusCode=Failed written into one
//                                               makes it finish as Failed
//   sns/<topic>.properties                      topics and their subscriptions
//   sqs/<queue>/queue.properties, messages/     queues, their policy and their messages
//   cloudfront/<id>.properties                  a distribution: domainName, origin (the bucket),
//                                               enabled, streaming, comment
//   cloudfront/<id>/invalidations/<id>.properties
//
// A restore or a retrieval job finishes aws.standin.delay seconds (default 30) after it was asked
// for. A finished job whose request named an SNS topic is published to that topic, which delivers it
// to its subscribed SQS queues when their policy lets the topic send.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.amazonaws.services.glacier.model.ResourceNotFoundException;
import com.amazonaws.services.sns.model.AuthorizationErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class AwsStandIn {

	static final String ACCOUNT = "000000000000";
	private static final Object LOCK = new Object();
	private static final ObjectMapper JSON = new ObjectMapper();
	/** publishes jobs as they finish */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "aws-standin-jobs");
			t.setDaemon(true);
			return t;
		}
	});

	private final File root;
	private final AwsRegion region;

	/**
	 * A connection with the given keys; 403 when credentials.properties is there and does not name
	 * them.
	 */
	public AwsStandIn(AwsCredentials credentials, AwsRegion region) throws IOException {
		String dir = System.getProperty("aws.standin.dir");
		if (dir == null || dir.length() == 0)
			throw new IllegalStateException("The system property aws.standin.dir does not name the AWS stand-in's folder");
		this.root = new File(dir);
		this.region = region;
		File keys = new File(root, "credentials.properties");
		if (keys.isFile()) {
			String secret = load(keys).getProperty(credentials.accessKey);
			if (secret == null)
				throw new GlacierServiceException("InvalidAccessKeyId: The AWS access key Id you provided does not exist in our records", 403);
			if (!secret.equals(credentials.secretKey))
				throw new GlacierServiceException("SignatureDoesNotMatch: The request signature we calculated does not match the signature you provided", 403);
		}
	}

	static long delayMillis() {
		return Long.getLong("aws.standin.delay", 30L).longValue() * 1000L;
	}

	// ================================================================== S3

	/** An entry of a bucket listing: an object, or a folder ("common prefix") when folder is true. */
	public static final class ObjectSummary {
		public final String key;
		public final boolean folder;
		public final long size;
		public final Date lastModified;
		public final String storageClass;

		ObjectSummary(String key, boolean folder, long size, Date lastModified, String storageClass) {
			this.key = key;
			this.folder = folder;
			this.size = size;
			this.lastModified = lastModified;
			this.storageClass = storageClass;
		}
	}

	private File bucketDir(String bucket) {
		return new File(new File(root, "s3"), bucket);
	}

	private File bucketMetaDir(String bucket) {
		return new File(new File(root, "s3meta"), bucket);
	}

	private File objectMetaFile(String bucket, String key) {
		return new File(new File(bucketMetaDir(bucket), "objects"), key + ".properties");
	}

	private File existingBucket(String bucket) {
		File dir = bucketDir(bucket);
		if (!dir.isDirectory())
			throw new GlacierServiceException("NoSuchBucket: The specified bucket does not exist: " + bucket, 404);
		return dir;
	}

	/**
	 * The service for the SQS and SNS clients, whose errors are QueueException.
	 */
	static AwsStandIn forQueues(AwsCredentials credentials, AwsRegion region) {
		try {
			return new AwsStandIn(credentials, region);
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		} catch (GlacierServiceException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public List<String> listBuckets() {
		return folders("s3");
	}

	/** The names of the folders in area (s3: the buckets, glacier: the vaults), sorted. */
	private List<String> folders(String area) {
		List<String> rc = new ArrayList<String>();
		File[] dirs = new File(root, area).listFiles();
		if (dirs != null) {
			for (File dir : dirs)
				if (dir.isDirectory())
					rc.add(dir.getName());
			java.util.Collections.sort(rc);
		}
		return rc;
	}

	/** The bucket's creation date, or null when there is no such bucket. */
	public Date headBucket(String bucket) {
		File dir = bucketDir(bucket);
		return dir.isDirectory() ? new Date(dir.lastModified()) : null;
	}

	/** The objects and folders directly under prefix ("" or ending in "/"). */
	public List<ObjectSummary> listObjects(String bucket, String prefix) throws IOException {
		File dir = new File(existingBucket(bucket), prefix);
		List<ObjectSummary> rc = new ArrayList<ObjectSummary>();
		File[] files = dir.listFiles();
		if (files == null)
			return rc;
		Arrays.sort(files);
		for (File f : files) {
			String key = prefix + f.getName();
			if (f.isDirectory())
				rc.add(new ObjectSummary(key + "/", true, 0L, new Date(f.lastModified()), null));
			else
				rc.add(new ObjectSummary(key, false, f.length(), new Date(f.lastModified()),
						storageClass(load(objectMetaFile(bucket, key)))));
		}
		return rc;
	}

	private static String storageClass(Properties meta) {
		return meta.getProperty("storage-class", "STANDARD");
	}

	/**
	 * The headers of a HEAD on the object (a key ending in "/" asks for a folder): Content-Length,
	 * Last-Modified, x-amz-storage-class, x-amz-restore, x-amz-acl and x-amz-meta-*; null when it is
	 * not there.
	 */
	public Map<String, String> headObject(String bucket, String key) throws IOException {
		File f = new File(existingBucket(bucket), key);
		if (key.endsWith("/") ? !f.isDirectory() : !f.isFile())
			return null;
		synchronized (LOCK) {
			File metaFile = objectMetaFile(bucket, key);
			Properties meta = load(metaFile);
			Map<String, String> rc = new LinkedHashMap<String, String>();
			rc.put("Content-Length", String.valueOf(f.isFile() ? f.length() : 0L));
			rc.put("Last-Modified", httpDate(new Date(f.lastModified())));
			rc.put("x-amz-storage-class", storageClass(meta));
			String restore = restoreHeader(meta, metaFile);
			if (restore != null)
				rc.put("x-amz-restore", restore);
			if (meta.getProperty("acl") != null)
				rc.put("x-amz-acl", meta.getProperty("acl"));
			for (String name : meta.stringPropertyNames())
				if (name.startsWith("meta."))
					rc.put("x-amz-meta-" + name.substring(5), meta.getProperty(name));
				else if (name.startsWith("header."))
					rc.put(name.substring(7), meta.getProperty(name));
			return rc;
		}
	}

	/**
	 * The x-amz-restore header of an object: ongoing while the restore runs, then the expiry of the
	 * restored copy; a copy past its expiry is gone, and its restore entries are removed.
	 */
	private String restoreHeader(Properties meta, File metaFile) throws IOException {
		String requested = meta.getProperty("restore-date");
		if (requested == null)
			return null;
		long ready = Long.parseLong(requested) + delayMillis();
		long now = System.currentTimeMillis();
		if (now < ready)
			return "ongoing-request=\"true\"";
		long expiry = ready + Long.parseLong(meta.getProperty("restore-days", "1")) * 24L * 3600L * 1000L;
		if (now >= expiry) {
			meta.remove("restore-date");
			meta.remove("restore-days");
			meta.remove("restore-tier");
			store(meta, metaFile);
			return null;
		}
		return "ongoing-request=\"false\", expiry-date=\"" + httpDate(new Date(expiry)) + "\"";
	}

	/**
	 * The object's bytes from offset on; 403 InvalidObjectState for an archived object without a
	 * restored copy.
	 */
	public InputStream getObject(String bucket, String key, long offset) throws IOException {
		File f = new File(existingBucket(bucket), key);
		if (!f.isFile())
			throw new GlacierServiceException("NoSuchKey: The specified key does not exist: " + key, 404);
		synchronized (LOCK) {
			File metaFile = objectMetaFile(bucket, key);
			Properties meta = load(metaFile);
			String sc = storageClass(meta);
			String restore = restoreHeader(meta, metaFile);
			if (("GLACIER".equals(sc) || "DEEP_ARCHIVE".equals(sc)) && (restore == null || restore.contains("\"true\"")))
				throw new GlacierServiceException("InvalidObjectState: The operation is not valid for the object's storage class " + sc, 403);
		}
		InputStream in = new FileInputStream(f);
		in.skip(offset);
		return in;
	}

	/** Writes the object (a STANDARD one, without the metadata of the object it replaces). */
	public void putObject(String bucket, String key, InputStream data) throws IOException {
		File f = new File(existingBucket(bucket), key);
		synchronized (LOCK) {
			f.getParentFile().mkdirs();
			Files.copy(data, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			objectMetaFile(bucket, key).delete();
		}
	}

	/**
	 * A copy of the object onto itself with the metadata directive REPLACE: headers are its new
	 * Content-* and Cache-Control, Expires headers and x-amz-meta-* metadata; x-amz-storage-class
	 * and x-amz-acl change those.
	 */
	public void replaceMetadata(String bucket, String key, Map<String, String> headers) throws IOException {
		File f = new File(existingBucket(bucket), key);
		if (key.endsWith("/") ? !f.isDirectory() : !f.isFile())
			throw new GlacierServiceException("NoSuchKey: The specified key does not exist: " + key, 404);
		synchronized (LOCK) {
			File metaFile = objectMetaFile(bucket, key);
			Properties meta = load(metaFile);
			for (String name : meta.stringPropertyNames())
				if (name.startsWith("meta.") || name.startsWith("header."))
					meta.remove(name);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				String name = h.getKey().toLowerCase(Locale.ROOT);
				if (name.startsWith("x-amz-meta-"))
					meta.setProperty("meta." + name.substring(11), h.getValue());
				else if (name.equals("x-amz-storage-class"))
					meta.setProperty("storage-class", h.getValue());
				else if (name.equals("x-amz-acl"))
					meta.setProperty("acl", h.getValue());
				else if (name.startsWith("content-") && !name.equals("content-length") || name.equals("cache-control") || name.equals("expires"))
					meta.setProperty("header." + h.getKey(), h.getValue());
				else
					throw new GlacierServiceException("InvalidArgument: Header " + h.getKey() + " cannot be set on an object", 400);
			}
			store(meta, metaFile);
		}
	}

	/**
	 * Asks for a temporary copy of an archived object for days days: 403 InvalidObjectState when the
	 * object is not archived, 409 RestoreAlreadyInProgress while a restore runs; a finished restore
	 * only gets its days changed.
	 */
	public void restoreObject(String bucket, String key, int days, String tier) throws IOException {
		File f = new File(existingBucket(bucket), key);
		if (!f.isFile())
			throw new GlacierServiceException("NoSuchKey: The specified key does not exist: " + key, 404);
		synchronized (LOCK) {
			File metaFile = objectMetaFile(bucket, key);
			Properties meta = load(metaFile);
			String sc = storageClass(meta);
			if (!"GLACIER".equals(sc) && !"DEEP_ARCHIVE".equals(sc))
				throw new GlacierServiceException("InvalidObjectState: The operation is not valid for the object's storage class " + sc, 403);
			if ("ongoing-request=\"true\"".equals(restoreHeader(meta, metaFile)))
				throw new GlacierServiceException("RestoreAlreadyInProgress: Object restore is already in progress", 409);
			if (meta.getProperty("restore-date") == null)
				meta.setProperty("restore-date", String.valueOf(System.currentTimeMillis()));
			meta.setProperty("restore-days", String.valueOf(days));
			if (tier != null)
				meta.setProperty("restore-tier", tier);
			store(meta, metaFile);
		}
	}

	public void createBucket(String bucket, String acl) throws IOException {
		synchronized (LOCK) {
			File dir = bucketDir(bucket);
			if (dir.exists())
				throw new GlacierServiceException("BucketAlreadyOwnedByYou: The bucket already exists: " + bucket, 409);
			if (!dir.mkdirs())
				throw new IOException("Cannot create " + dir);
			if (acl != null) {
				Properties p = new Properties();
				p.setProperty("acl", acl);
				store(p, new File(bucketMetaDir(bucket), "bucket.properties"));
			}
		}
	}

	/** Puts the folder marker key (ending in "/"). */
	public void putFolder(String bucket, String key, String acl) throws IOException {
		synchronized (LOCK) {
			File dir = new File(existingBucket(bucket), key);
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Cannot create " + dir);
			if (acl != null) {
				File metaFile = objectMetaFile(bucket, key);
				Properties p = load(metaFile);
				p.setProperty("acl", acl);
				store(p, metaFile);
			}
		}
	}

	/** The canned ACL of a bucket (key null), folder or object; S3's default is private. */
	public String getAcl(String bucket, String key) throws IOException {
		existingBucket(bucket);
		Properties p = load(key == null ? new File(bucketMetaDir(bucket), "bucket.properties") : objectMetaFile(bucket, key));
		return p.getProperty("acl", "private");
	}

	/** Deletes an object, or an empty folder when key ends in "/". */
	public void deleteObject(String bucket, String key) throws IOException {
		synchronized (LOCK) {
			File f = new File(existingBucket(bucket), key);
			if (key.endsWith("/")) {
				String[] children = f.list();
				if (children != null && children.length > 0)
					throw new GlacierServiceException("FolderNotEmpty: The folder " + key + " is not empty", 409);
			}
			if (!f.exists())
				throw new GlacierServiceException("NoSuchKey: The specified key does not exist: " + key, 404);
			if (!f.delete())
				throw new IOException("Cannot delete " + f);
			File meta = objectMetaFile(bucket, key);
			meta.delete();
			if (key.endsWith("/"))
				deleteTree(meta.getParentFile());
		}
	}

	public void deleteBucket(String bucket) throws IOException {
		synchronized (LOCK) {
			File dir = existingBucket(bucket);
			String[] children = dir.list();
			if (children != null && children.length > 0)
				throw new GlacierServiceException("BucketNotEmpty: The bucket you tried to delete is not empty", 409);
			if (!dir.delete())
				throw new IOException("Cannot delete " + dir);
			deleteTree(bucketMetaDir(bucket));
		}
	}

	/**
	 * Moves an object; for keys ending in "/" the folder's marker object only, as S3 copies one
	 * object: what is under the old folder stays there, and the old folder goes once it is empty.
	 */
	public void moveObject(String bucket, String key, String toBucket, String toKey) throws IOException {
		synchronized (LOCK) {
			File from = new File(existingBucket(bucket), key);
			File to = new File(existingBucket(toBucket), toKey);
			if (!from.exists())
				throw new GlacierServiceException("NoSuchKey: The specified key does not exist: " + key, 404);
			File fromMeta = objectMetaFile(bucket, key);
			File toMeta = objectMetaFile(toBucket, toKey);
			if (key.endsWith("/")) {
				to.mkdirs();
				from.delete();
			} else {
				if (to.exists())
					throw new GlacierServiceException("KeyExists: The target key already exists: " + toKey, 409);
				to.getParentFile().mkdirs();
				Files.move(from.toPath(), to.toPath());
			}
			if (fromMeta.exists()) {
				toMeta.getParentFile().mkdirs();
				Files.move(fromMeta.toPath(), toMeta.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** The bucket policy text; 404 NoSuchBucketPolicy when the bucket has none. */
	public String getBucketPolicy(String bucket) throws IOException {
		existingBucket(bucket);
		File f = new File(bucketMetaDir(bucket), "policy.json");
		if (!f.isFile())
			throw new GlacierServiceException("NoSuchBucketPolicy: The bucket policy does not exist", 404);
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Turns bucket logging on into targetBucket under targetPrefix, or off when targetBucket is null. */
	public void putBucketLogging(String bucket, String targetBucket, String targetPrefix) throws IOException {
		synchronized (LOCK) {
			existingBucket(bucket);
			File f = new File(bucketMetaDir(bucket), "logging.properties");
			if (targetBucket == null) {
				f.delete();
				return;
			}
			if (!bucketDir(targetBucket).isDirectory())
				throw new GlacierServiceException("InvalidTargetBucketForLogging: The target bucket for logging does not exist: " + targetBucket, 400);
			Properties p = new Properties();
			p.setProperty("targetBucket", targetBucket);
			p.setProperty("targetPrefix", targetPrefix == null ? "" : targetPrefix);
			store(p, f);
		}
	}

	// ================================================================== Glacier

	private File vaultDir(String vault) {
		return new File(new File(root, "glacier"), vault);
	}

	private File jobFile(String jobId) {
		return new File(new File(root, "glacier-jobs"), jobId + ".properties");
	}

	private File existingVault(String vault) {
		File dir = vaultDir(vault);
		if (!dir.isDirectory()) {
			ResourceNotFoundException e = new ResourceNotFoundException("Vault not found for ARN: " + vaultArn(vault));
			e.setStatusCode(404);
			throw e;
		}
		return dir;
	}

	private String vaultArn(String vault) {
		return "arn:aws:glacier:" + region.getName() + ":" + ACCOUNT + ":vaults/" + vault;
	}

	/** The archive id of the archive whose description is key. */
	static String archiveId(String vault, String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((vault + "/" + key).getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<String> listVaults() {
		return folders("glacier");
	}

	public Date describeVault(String vault) {
		File dir = vaultDir(vault);
		return dir.isDirectory() ? new Date(dir.lastModified()) : null;
	}

	public void createVault(String vault) throws IOException {
		File dir = vaultDir(vault);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
	}

	public void deleteVault(String vault) throws IOException {
		synchronized (LOCK) {
			File dir = existingVault(vault);
			if (!archives(vault).isEmpty())
				throw new GlacierServiceException("InvalidParameterValueException: Vault not empty: " + vaultArn(vault), 400);
			deleteTree(dir);
		}
	}

	public void deleteArchive(String vault, String archiveId) throws IOException {
		synchronized (LOCK) {
			File f = archiveFile(vault, archiveId);
			if (!f.delete())
				throw new IOException("Cannot delete " + f);
		}
	}

	/** The archives of a vault by their description (the path under the vault's folder). */
	private Map<String, File> archives(String vault) {
		Map<String, File> rc = new LinkedHashMap<String, File>();
		collect(existingVault(vault), "", rc);
		return rc;
	}

	private static void collect(File dir, String prefix, Map<String, File> rc) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				collect(f, prefix + f.getName() + "/", rc);
			else
				rc.put(prefix + f.getName(), f);
		}
	}

	private File archiveFile(String vault, String archiveId) {
		for (Map.Entry<String, File> e : archives(vault).entrySet())
			if (archiveId(vault, e.getKey()).equals(archiveId))
				return e.getValue();
		ResourceNotFoundException e = new ResourceNotFoundException("Archive not found: " + archiveId);
		e.setStatusCode(404);
		throw e;
	}

	/**
	 * Starts an archive-retrieval or inventory-retrieval job; it finishes after the stand-in's delay.
	 * A topic that does not exist cannot be published to.
	 */
	public String initiateJob(String vault, JobParameters params) throws IOException {
		existingVault(vault);
		Properties job = new Properties();
		if ("archive-retrieval".equals(params.type)) {
			File f = archiveFile(vault, params.archiveId);
			job.setProperty("action", "ArchiveRetrieval");
			job.setProperty("archiveId", params.archiveId);
			job.setProperty("archiveSize", String.valueOf(f.length()));
			if (params.range != null)
				job.setProperty("range", params.range);
		} else if ("inventory-retrieval".equals(params.type)) {
			job.setProperty("action", "InventoryRetrieval");
			job.setProperty("format", params.format == null ? "JSON" : params.format);
		} else
			throw new GlacierServiceException("InvalidParameterValueException: Invalid job type: " + params.type, 400);
		if (params.topicArn != null) {
			if (!topicFile(arnName(params.topicArn)).isFile()) {
				AuthorizationErrorException e = new AuthorizationErrorException("Glacier is not authorized to publish to topic " + params.topicArn);
				e.setStatusCode(403);
				throw e;
			}
			job.setProperty("topicArn", params.topicArn);
		}
		if (params.tier != null)
			job.setProperty("tier", params.tier);
		String jobId = UUID.randomUUID().toString().replace("-", "");
		long now = System.currentTimeMillis();
		job.setProperty("vault", vault);
		job.setProperty("created", String.valueOf(now));
		job.setProperty("completes", String.valueOf(now + delayMillis()));
		synchronized (LOCK) {
			store(job, jobFile(jobId));
		}
		if (params.topicArn != null)
			TIMER.schedule(new Runnable() {
				public void run() {
					try {
						deliverFinishedJobs();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, delayMillis() + 100L, TimeUnit.MILLISECONDS);
		return jobId;
	}

	private Properties existingJob(String vault, String jobId) throws IOException {
		existingVault(vault);
		Properties job = load(jobFile(jobId));
		if (!vault.equals(job.getProperty("vault"))) {
			ResourceNotFoundException e = new ResourceNotFoundException("The job ID was not found: " + jobId);
			e.setStatusCode(404);
			throw e;
		}
		return job;
	}

	private static JobStatusResponse status(String jobId, Properties job) {
		JobStatusResponse rc = new JobStatusResponse();
		rc.jobId = jobId;
		rc.action = job.getProperty("action");
		rc.creationDate = new Date(Long.parseLong(job.getProperty("created")));
		rc.done = Boolean.valueOf(System.currentTimeMillis() >= Long.parseLong(job.getProperty("completes")));
		rc.statusCode = rc.done.booleanValue() ? job.getProperty("statusCode", JobStatusCode.Succeeded.toString())
				: JobStatusCode.InProgress.toString();
		return rc;
	}

	public JobStatusResponse describeJob(String vault, String jobId) throws IOException {
		deliverFinishedJobs();
		return status(jobId, existingJob(vault, jobId));
	}

	/** The jobs of a vault, the newest first. */
	public List<JobStatusResponse> listJobs(String vault) throws IOException {
		existingVault(vault);
		List<JobStatusResponse> rc = new ArrayList<JobStatusResponse>();
		File[] files = new File(root, "glacier-jobs").listFiles();
		if (files != null)
			for (File f : files) {
				if (!f.getName().endsWith(".properties"))
					continue;
				Properties job = load(f);
				if (vault.equals(job.getProperty("vault")))
					rc.add(status(f.getName().substring(0, f.getName().length() - ".properties".length()), job));
			}
		rc.sort((a, b) -> b.creationDate.compareTo(a.creationDate));
		return rc;
	}

	/** The output of a job that has succeeded: the inventory (JSON or CSV) or the archive's bytes in its range. */
	public byte[] getJobOutput(String vault, String jobId) throws IOException {
		Properties job = existingJob(vault, jobId);
		if (!JobStatusCode.Succeeded.toString().equals(status(jobId, job).statusCode))
			throw new GlacierServiceException("InvalidParameterValueException: The job is not currently available for download: " + jobId, 400);
		if ("InventoryRetrieval".equals(job.getProperty("action")))
			return inventory(vault, job.getProperty("format")).getBytes(StandardCharsets.UTF_8);
		byte[] data = Files.readAllBytes(archiveFile(vault, job.getProperty("archiveId")).toPath());
		String range = job.getProperty("range");
		if (range == null)
			return data;
		int dash = range.indexOf('-');
		int from = Integer.parseInt(range.substring(0, dash).trim());
		int to = Integer.parseInt(range.substring(dash + 1).trim());
		return Arrays.copyOfRange(data, from, Math.min(to + 1, data.length));
	}

	private String inventory(String vault, String format) throws IOException {
		Map<String, File> archives = archives(vault);
		if ("CSV".equals(format)) {
			StringBuilder csv = new StringBuilder("ArchiveId,ArchiveDescription,CreationDate,Size\n");
			for (Map.Entry<String, File> e : archives.entrySet())
				csv.append(archiveId(vault, e.getKey())).append(",\"").append(e.getKey().replace("\"", "\"\"")).append("\",")
						.append(isoDate(new Date(e.getValue().lastModified()))).append(',').append(e.getValue().length()).append('\n');
			return csv.toString();
		}
		ObjectNode doc = JSON.createObjectNode();
		doc.put("VaultARN", vaultArn(vault));
		doc.put("InventoryDate", isoDate(new Date()));
		ArrayNode list = doc.putArray("ArchiveList");
		for (Map.Entry<String, File> e : archives.entrySet()) {
			ObjectNode a = list.addObject();
			a.put("ArchiveId", archiveId(vault, e.getKey()));
			a.put("ArchiveDescription", e.getKey());
			a.put("CreationDate", isoDate(new Date(e.getValue().lastModified())));
			a.put("Size", e.getValue().length());
		}
		return JSON.writeValueAsString(doc);
	}

	/**
	 * Publishes each finished job that names a topic and was not yet published, as Glacier's job
	 * notification: when the job finishes, and on each look at jobs and queues (for jobs that
	 * finished while the program was not running).
	 */
	void deliverFinishedJobs() throws IOException {
		File[] files = new File(root, "glacier-jobs").listFiles();
		if (files == null)
			return;
		synchronized (LOCK) {
			for (File f : files) {
				if (!f.getName().endsWith(".properties"))
					continue;
				Properties job = load(f);
				if (job.getProperty("topicArn") == null || job.getProperty("notified") != null)
					continue;
				String jobId = f.getName().substring(0, f.getName().length() - ".properties".length());
				JobStatusResponse status = status(jobId, job);
				if (!status.done.booleanValue())
					continue;
				ObjectNode n = JSON.createObjectNode();
				n.put("Action", job.getProperty("action"));
				n.put("ArchiveId", job.getProperty("archiveId"));
				if (job.getProperty("archiveSize") != null)
					n.put("ArchiveSizeInBytes", Long.parseLong(job.getProperty("archiveSize")));
				n.put("Completed", true);
				n.put("CompletionDate", isoDate(new Date(Long.parseLong(job.getProperty("completes")))));
				n.put("CreationDate", isoDate(status.creationDate));
				n.put("InventoryRetrievalParameters", job.getProperty("format"));
				n.put("JobId", jobId);
				n.put("RetrievalByteRange", job.getProperty("range"));
				n.put("SNSTopic", job.getProperty("topicArn"));
				n.put("StatusCode", status.statusCode);
				n.put("StatusMessage", status.statusCode);
				n.put("Tier", job.getProperty("tier"));
				n.put("VaultARN", vaultArn(job.getProperty("vault")));
				publish(job.getProperty("topicArn"), "Notification From Amazon Glacier", JSON.writeValueAsString(n));
				job.setProperty("notified", String.valueOf(System.currentTimeMillis()));
				store(job, f);
			}
		}
	}

	// ================================================================== SNS

	private File topicFile(String name) {
		return new File(new File(root, "sns"), name + ".properties");
	}

	private String topicArn(String name) {
		return "arn:aws:sns:" + region.getName() + ":" + ACCOUNT + ":" + name;
	}

	/** Creates the topic unless it is there; either way its ARN. */
	public String createTopic(String name) throws IOException {
		synchronized (LOCK) {
			File f = topicFile(name);
			Properties p = load(f);
			if (p.getProperty("arn") == null) {
				p.setProperty("arn", topicArn(name));
				store(p, f);
			}
			return p.getProperty("arn");
		}
	}

	public void subscribe(String topicArn, String protocol, String endpoint) throws IOException {
		synchronized (LOCK) {
			File f = topicFile(arnName(topicArn));
			if (!f.isFile())
				throw new QueueException("NotFound: Topic does not exist: " + topicArn);
			Properties p = load(f);
			for (String name : p.stringPropertyNames())
				if (name.startsWith("subscription.") && p.getProperty(name).equals(protocol + " " + endpoint))
					return;
			p.setProperty("subscription." + UUID.randomUUID(), protocol + " " + endpoint);
			store(p, f);
		}
	}

	/** Delivers the message, in SNS's envelope, to each SQS queue subscribed to the topic. */
	void publish(String topicArn, String subject, String message) throws IOException {
		Properties topic = load(topicFile(arnName(topicArn)));
		ObjectNode envelope = JSON.createObjectNode();
		envelope.put("Type", "Notification");
		envelope.put("MessageId", UUID.randomUUID().toString());
		envelope.put("TopicArn", topicArn);
		envelope.put("Subject", subject);
		envelope.put("Message", message);
		envelope.put("Timestamp", isoDate(new Date()));
		String body = JSON.writeValueAsString(envelope);
		for (String name : topic.stringPropertyNames()) {
			if (!name.startsWith("subscription."))
				continue;
			String[] sub = topic.getProperty(name).split(" ", 2);
			if ("sqs".equals(sub[0]))
				sendMessage(sub[1], body, topicArn);
		}
	}

	// ================================================================== SQS

	private File queueDir(String name) {
		return new File(new File(root, "sqs"), name);
	}

	private File existingQueue(String queueUrl) {
		File dir = queueDir(queueUrl.substring(queueUrl.lastIndexOf('/') + 1));
		if (!new File(dir, "queue.properties").isFile())
			throw new QueueException("AWS.SimpleQueueService.NonExistentQueue: The specified queue does not exist: " + queueUrl);
		return dir;
	}

	/** Creates the queue unless it is there; either way its URL at endpoint. */
	public String createQueue(String endpoint, String name) throws IOException {
		synchronized (LOCK) {
			File f = new File(queueDir(name), "queue.properties");
			Properties p = load(f);
			if (p.getProperty("QueueArn") == null) {
				p.setProperty("QueueArn", "arn:aws:sqs:" + region.getName() + ":" + ACCOUNT + ":" + name);
				store(p, f);
			}
			return endpoint + "/" + ACCOUNT + "/" + name;
		}
	}

	public Map<String, String> getQueueAttributes(String queueUrl, List<String> names) throws IOException {
		Properties p = load(new File(existingQueue(queueUrl), "queue.properties"));
		Map<String, String> rc = new LinkedHashMap<String, String>();
		for (String name : names)
			if (p.getProperty(name) != null)
				rc.put(name, p.getProperty(name));
		return rc;
	}

	public void setQueueAttributes(String queueUrl, Map<String, String> attributes) throws IOException {
		synchronized (LOCK) {
			File f = new File(existingQueue(queueUrl), "queue.properties");
			Properties p = load(f);
			p.putAll(attributes);
			store(p, f);
		}
	}

	/** Puts body into the queue named by queueArn when the queue's policy lets sourceArn send. */
	private void sendMessage(String queueArn, String body, String sourceArn) throws IOException {
		File dir = queueDir(arnName(queueArn));
		Properties p = load(new File(dir, "queue.properties"));
		if (!queueArn.equals(p.getProperty("QueueArn")) || !policyAllows(p.getProperty("Policy"), queueArn, sourceArn))
			return;
		File f = new File(new File(dir, "messages"), String.format("%015d-%s", System.currentTimeMillis(), UUID.randomUUID()));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Whether a statement of the policy allows everyone sqs:SendMessage on the queue, with each
	 * condition an ArnLike on aws:SourceArn that sourceArn meets.
	 */
	private static boolean policyAllows(String policy, String queueArn, String sourceArn) throws IOException {
		if (policy == null)
			return false;
		for (JsonNode st : JSON.readTree(policy).path("Statement")) {
			if (!"Allow".equals(st.path("Effect").asText()))
				continue;
			JsonNode principal = st.path("Principal");
			if (!"*".equals(principal.asText()) && !matchesAny(principal.path("AWS"), "*", false))
				continue;
			if (!matchesAny(st.path("Action"), "sqs:SendMessage", true) || !matchesAny(st.path("Resource"), queueArn, false))
				continue;
			boolean met = true;
			java.util.Iterator<Map.Entry<String, JsonNode>> ops = st.path("Condition").fields();
			while (ops.hasNext()) {
				Map.Entry<String, JsonNode> op = ops.next();
				JsonNode values = op.getValue().path("aws:SourceArn");
				met &= op.getKey().equals("ArnLike") && matchesAny(values, sourceArn, false);
			}
			if (met)
				return true;
		}
		return false;
	}

	private static boolean matchesAny(JsonNode patterns, String value, boolean ignoreCase) {
		if (patterns.isArray()) {
			for (JsonNode p : patterns)
				if (matches(p.asText(), value, ignoreCase))
					return true;
			return false;
		}
		return matches(patterns.asText(), value, ignoreCase);
	}

	private static boolean matches(String pattern, String value, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder(ignoreCase ? "(?i)" : "");
		for (char c : pattern.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return value.matches(regex.toString());
	}

	/** Up to max messages of the queue, the oldest first; each stays until it is deleted. */
	public List<Message> receiveMessages(String queueUrl, int max) throws IOException {
		deliverFinishedJobs();
		List<Message> rc = new ArrayList<Message>();
		synchronized (LOCK) {
			File[] files = new File(existingQueue(queueUrl), "messages").listFiles();
			if (files == null)
				return rc;
			Arrays.sort(files);
			for (int i = 0; i < files.length && rc.size() < max; i++) {
				Message m = new Message();
				m.messageId = files[i].getName().substring(16);
				m.receiptHandle = files[i].getName();
				m.body = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
				rc.add(m);
			}
		}
		return rc;
	}

	public void deleteMessage(String queueUrl, String receiptHandle) throws IOException {
		File f = new File(new File(existingQueue(queueUrl), "messages"), receiptHandle);
		if (receiptHandle.contains("/") || !f.delete())
			throw new QueueException("ReceiptHandleIsInvalid: " + receiptHandle);
	}

	// ================================================================== CloudFront

	/** The distributions, each as its properties with its id under "id". */
	public List<Properties> listDistributions() throws IOException {
		List<Properties> rc = new ArrayList<Properties>();
		File[] files = new File(root, "cloudfront").listFiles();
		if (files == null)
			return rc;
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(".properties"))
				continue;
			Properties p = load(f);
			p.setProperty("id", f.getName().substring(0, f.getName().length() - ".properties".length()));
			rc.add(p);
		}
		return rc;
	}

	/** Records an invalidation of paths on the distribution; its id. */
	public String createInvalidation(String distributionId, List<String> paths) throws IOException {
		if (!new File(new File(root, "cloudfront"), distributionId + ".properties").isFile())
			throw new GlacierServiceException("NoSuchDistribution: The specified distribution does not exist: " + distributionId, 404);
		String id = "I" + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT);
		Properties p = new Properties();
		p.setProperty("created", isoDate(new Date()));
		p.setProperty("callerReference", UUID.randomUUID().toString());
		for (int i = 0; i < paths.size(); i++)
			p.setProperty("path." + i, paths.get(i));
		synchronized (LOCK) {
			store(p, new File(new File(new File(new File(root, "cloudfront"), distributionId), "invalidations"), id + ".properties"));
		}
		return id;
	}

	// ================================================================== files

	/** The name in an ARN "arn:aws:service:region:account:name". */
	private static String arnName(String arn) {
		String[] parts = arn.split(":", 6);
		return parts[parts.length - 1];
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		p.store(buffer, null);
		File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			buffer.writeTo(out);
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	static String isoDate(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	static String httpDate(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}
}
