// Stands in for the AWS SDK's SNS SubscribeRequest: the topic, the protocol (sqs) and the endpoint
// (the queue's ARN).
package unnamed;

public final class SubscribeRequest {

	final String topicArn;
	final String protocol;
	final String endpoint;

	public SubscribeRequest(String topicArn, String protocol, String endpoint) {
		this.topicArn = topicArn;
		this.protocol = protocol;
		this.endpoint = endpoint;
	}
}
