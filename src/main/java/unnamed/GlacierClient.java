package unnamed;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The connection to a Glacier account: retrieval jobs and their status, and the helpers that read
 * vaults and keys from paths "/vault/key" and service hosts from the site's host.
 */
public class GlacierClient {

	/**
	 * Shared by the subclasses, which log through it as well.
	 */
	protected static Log log = LogFactory.getLog(GlacierClient.class);

	protected final ServerInfo serverInfo;
	/** the service connection; null until connect */
	AwsStandIn amazonClient = null;

	public GlacierClient(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * Opens the service connection with the site's user (access key) and password (secret key).
	 */
	public void connect() throws FtpException, IOException {
		try {
			// The region comes from the site's host. The service connection must exist before
			// initiateJob or getJobStatus is called.
			amazonClient = new AwsStandIn(credentials(serverInfo), AwsRegion.forHost(serverInfo.getHost()));
		} catch (GlacierServiceException e) {
			throw failure(e);
		}
	}

	static AwsCredentials credentials(ServerInfo site) {
		return new AwsCredentials(site.getUser(), site.password);
	}

	/**
	 * An FtpException with the service error as its cause.
	 */
	static FtpException failure(RuntimeException e) {
		// The exception takes the service error's message.
		FtpException rc = new FtpException(e.getMessage());
		rc.initCause(e);
		return rc;
	}

	/**
	 * Starts a retrieval job on the vault; its job id.
	 */
	public String initiateJob(String vaultName, JobParameters params) throws IOException {
		return amazonClient.initiateJob(vaultName, params);
	}

	public JobStatusResponse getJobStatus(JobStatusRequest request) throws IOException {
		return amazonClient.describeJob(request.vaultName, request.jobId);
	}

	/**
	 * The vault of "/vault/key...", or null for the root.
	 */
	public static String vaultNameFor(String path) {
		return S3Paths.getBucketName(path);
	}

	/**
	 * The archive key of "/vault/a/b" ("a/b"), or null when the path names the vault only.
	 */
	public static String findObjectKey(String path) {
		return S3Paths.getKeyPath(path);
	}

	/**
	 * The key in an entry's raw listing: the JSON of an S3 object ("Key") or of an inventory's
	 * archive ("ArchiveDescription"); null when there is none.
	 */
	public static String resolveKey(String rawListing) {
		if (rawListing == null)
			return null;
		try {
			JsonNode node = JsonSupport.parse(rawListing);
			// "Key" wins when both are present. A missing or non-text value gives null.
			JsonNode key = node.has("Key") ? node.get("Key") : node.get("ArchiveDescription");
			return key == null || !key.isTextual() ? null : key.asText();
		} catch (IOException e) {
			log.debug(e.getMessage());
			return null;
		}
	}

	/**
	 * The host of the service named by prefix ("sqs.") in the region of host: for
	 * "glacier.us-west-2.amazonaws.com", "sqs.us-west-2.amazonaws.com". A host outside amazonaws.com
	 * (a local endpoint) serves every service itself.
	 */
	public static String findServiceHost(String host, String prefix) {
		if (host == null || host.length() == 0)
			return null;
		// For example, "localhost:9000" is returned as it is, whatever the prefix.
		if (!host.endsWith(".amazonaws.com"))
			return host;
		// For example, "glacier.eu-west-1.amazonaws.com" with "sns." gives
		// "sns.eu-west-1.amazonaws.com".
		return prefix + AwsRegion.forHost(host).getName() + ".amazonaws.com";
	}

	/**
	 * The endpoint URL of the service named by prefix, see findServiceHost.
	 */
	public static String buildEndpoint(String host, String prefix) {
		String serviceHost = findServiceHost(host, prefix);
		// Only amazonaws.com hosts get https. Other endpoints are reached over plain http.
		return (serviceHost.endsWith(".amazonaws.com") ? "https://" : "http://") + serviceHost;
	}

	public static SqsClient createSqsClient(ServerInfo site) {
		// SQS and SNS use the same keys and region as the Glacier connection.
		return new SqsClient(credentials(site), AwsRegion.forHost(site.getHost()));
	}

	public static SnsClient createSnsClient(ServerInfo site) {
		return new SnsClient(credentials(site), AwsRegion.forHost(site.getHost()));
	}
}
