// Stands in for the AWS SDK's SNS client (AmazonSNSClient): creates topics and subscribes endpoints
// to them, on the AWS stand-in (AwsStandIn). Its errors are QueueException.
package unnamed;

import java.io.IOException;

public final class SnsClient {

	private final AwsCredentials credentials;
	private final AwsRegion region;
	private String endpoint;

	public SnsClient(AwsCredentials credentials, AwsRegion region) {
		this.credentials = credentials;
		this.region = region;
		this.endpoint = "https://sns." + region.getName() + ".amazonaws.com";
	}

	/**
	 * Kept but never read in this stub, unlike the SDK client, which sends its calls to this
	 * endpoint.
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	private AwsStandIn service() {
		return AwsStandIn.forQueues(credentials, region);
	}

	public CreateTopicResult createTopic(CreateTopicRequest request) {
		try {
			return new CreateTopicResult(service().createTopic(request.name));
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public void subscribe(SubscribeRequest request) {
		try {
			service().subscribe(request.topicArn, request.protocol, request.endpoint);
		} catch (IOException e) {
			throw new QueueException(e.getMessage(), e);
		}
	}

	public static final class CreateTopicResult {
		public final String topicArn;

		CreateTopicResult(String topicArn) {
			this.topicArn = topicArn;
		}
	}
}
