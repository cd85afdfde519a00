// Stands in for the AWS SDK's policy Resource: the ARN a statement applies to.
package unnamed;

public final class PolicyResource {

	final String id;

	public PolicyResource(String id) {
		this.id = id;
	}
}
