// Stands in for the AWS SDK's SQS client (AmazonSQSClient): creates queues, reads and sets their
// attributes, receives and deletes messages, on the AWS stand-in (AwsStandIn). Its errors are
// QueueException.
package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class SqsClient {

	private final AwsCredentials credentials;
	private final AwsRegion region;
	private String endpoint;

	public SqsClient(AwsCredentials credentials, AwsRegion region) {
		this.credentials = credentials;
		this.region = region;
		this.endpoint = "https://sqs." + region.getName() + ".amazonaws.com";
	}

	/**
	 * Only createQueue passes this on, unlike the SDK client, which sends every call to the
	 * endpoint.
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	private AwsStandIn service() {
		return AwsStandIn.forQueues(credentials, region);
	}

	public CreateQueueResult createQueue(CreateQueueRequest request) {
		try {
			return new CreateQueueResult(service().createQueue(endpoint, request.queueName));
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public GetQueueAttributesResult getQueueAttributes(GetQueueAttributesRequest request) {
		try {
			return new GetQueueAttributesResult(service().getQueueAttributes(request.queueUrl, request.attributeNames));
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public void setQueuePolicy(SetQueuePolicyRequest request) {
		try {
			service().setQueueAttributes(request.queueUrl, request.attributes);
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public ReceiveResult receiveMessages(ReceiveRequest request) {
		try {
			return new ReceiveResult(service().receiveMessages(request.queueUrl, request.maxNumberOfMessages));
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public void deleteMessage(DeleteMessageRequest request) {
		try {
			service().deleteMessage(request.queueUrl, request.receiptHandle);
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public static final class CreateQueueResult {
		public final String queueUrl;

		CreateQueueResult(String queueUrl) {
			this.queueUrl = queueUrl;
		}
	}

	public static final class GetQueueAttributesResult {
		private final Map<String, String> attributes;

		GetQueueAttributesResult(Map<String, String> attributes) {
			this.attributes = attributes;
		}

		public Map<String, String> getAttributes() {
			return attributes;
		}
	}

	public static final class ReceiveResult {
		private final List<Message> messages;

		ReceiveResult(List<Message> messages) {
			this.messages = messages;
		}

		public List<Message> getMessages() {
			return messages;
		}
	}
}
