// Stands in for the AWS SDK's SNS CreateTopicRequest: the topic's name.
package unnamed;

public final class CreateTopicRequest {

	final String name;

	public CreateTopicRequest(String name) {
		this.name = name;
	}
}
