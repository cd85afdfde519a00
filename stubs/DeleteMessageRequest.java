// Stands in for the AWS SDK's SQS DeleteMessageRequest: the queue and the receipt handle of the
// message to delete.
package unnamed;

public final class DeleteMessageRequest {

	final String queueUrl;
	final String receiptHandle;

	public DeleteMessageRequest(String queueUrl, String receiptHandle) {
		this.queueUrl = queueUrl;
		this.receiptHandle = receiptHandle;
	}
}
