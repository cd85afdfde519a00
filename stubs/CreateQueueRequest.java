// Stands in for the AWS SDK's SQS CreateQueueRequest: the queue's name.
package unnamed;

public final class CreateQueueRequest {

	final String queueName;

	public CreateQueueRequest(String queueName) {
		this.queueName = queueName;
	}
}
