// Stands in for the AWS SDK's Glacier StatusCode: the states of a retrieval job as Glacier writes
// them in a job's description and its notification.
package unnamed;

public enum JobStatusCode {
	InProgress, Succeeded, Failed
}
