// Stands in for the AWS SDK's SQS GetQueueAttributesRequest: the queue and the names of the
// attributes asked for (such as QueueArn).
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class GetQueueAttributesRequest {

	final String queueUrl;
	final List<String> attributeNames = new ArrayList<String>();

	public GetQueueAttributesRequest(String queueUrl) {
		this.queueUrl = queueUrl;
	}

	/**
	 * Each call adds one name; the SDK's setAttributeNames replaces the whole list instead.
	 */
	public GetQueueAttributesRequest setAttribute(String name) {
		attributeNames.add(name);
		return this;
	}
}
