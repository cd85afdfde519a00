// Stands in for the AWS SDK's SQS Message: a received message's id, body and the receipt handle that
// deletes it.
package unnamed;

public final class Message {

	public String messageId = null;
	public String body = null;
	public String receiptHandle = null;
}
