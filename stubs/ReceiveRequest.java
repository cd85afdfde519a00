// Stands in for the AWS SDK's SQS ReceiveMessageRequest: the queue to read, up to ten messages.
package unnamed;

public final class ReceiveRequest {

	final String queueUrl;
	/**
	 * Always asks for ten, the SQS maximum. The SDK's request asks for one unless a number is set.
	 */
	final int maxNumberOfMessages = 10;

	public ReceiveRequest(String queueUrl) {
		this.queueUrl = queueUrl;
	}
}
