// Stands in for the AWS SDK's region: its name, read from a host such as
// glacier.us-west-2.amazonaws.com; any other host (a local endpoint) is in us-east-1.
package unnamed;

public final class AwsRegion {

	private final String name;

	public AwsRegion(String name) {
		this.name = name;
	}

	/**
	 * The region of an AWS host "service.region.amazonaws.com"; us-east-1 for hosts without one.
	 */
	public static AwsRegion forHost(String host) {
		if (host != null && host.endsWith(".amazonaws.com")) {
			String[] labels = host.split("\\.");
			if (labels.length > 3 && labels[1].matches("[a-z]+-[a-z]+-\\d+"))
				return new AwsRegion(labels[1]);
		}
		return new AwsRegion("us-east-1");
	}

	public String getName() {
		return name;
	}
}
