package unnamed;

/**
 * Where a bucket's access logs go: the target bucket and the key prefix of the log objects.
 */
public final class LoggingConfig {

	public final String targetBucket;
	public final String targetPrefix;

	public LoggingConfig(String targetBucket, String targetPrefix) {
		this.targetBucket = targetBucket;
		this.targetPrefix = targetPrefix;
	}
}
