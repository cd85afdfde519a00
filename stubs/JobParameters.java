// Stands in for the AWS SDK's Glacier JobParameters: the kind of retrieval job (archive-retrieval or
// inventory-retrieval), its archive, byte range, tier, inventory format and SNS topic.
package unnamed;

public final class JobParameters {

	public String archiveId = null;
	public String range = null;
	public String tier = null;
	String type = null;
	String format = null;
	String topicArn = null;

	public JobParameters setType(String type) {
		this.type = type;
		return this;
	}

	public JobParameters setFormat(String format) {
		this.format = format;
		return this;
	}

	public JobParameters setTopicArn(String topicArn) {
		this.topicArn = topicArn;
		return this;
	}
}
