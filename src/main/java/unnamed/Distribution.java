package unnamed;

/**
 * A CloudFront distribution: its id, domain name, origin (the bucket it serves), whether it is
 * enabled, and its comment.
 */
public final class Distribution {

	public final String id;
	public final String domainName;
	public final String origin;
	public final boolean enabled;
	public final String comment;

	public Distribution(String id, String domainName, String origin, boolean enabled, String comment) {
		this.id = id;
		this.domainName = domainName;
		this.origin = origin;
		this.enabled = enabled;
		this.comment = comment;
	}
}
