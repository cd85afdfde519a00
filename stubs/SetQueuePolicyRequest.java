// Stands in for the AWS SDK's SQS SetQueueAttributesRequest as used to set a queue's policy: the
// queue and the attributes to set (Policy).
package unnamed;

import java.util.Map;

public final class SetQueuePolicyRequest {

	final String queueUrl;
	final Map<String, String> attributes;

	public SetQueuePolicyRequest(String queueUrl, Map<String, String> attributes) {
		this.queueUrl = queueUrl;
		this.attributes = attributes;
	}
}
