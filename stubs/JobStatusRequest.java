// Stands in for the AWS SDK's Glacier DescribeJobRequest: the vault and job to ask about (an account
// id of null is the caller's own).
package unnamed;

public final class JobStatusRequest {

	public String accountId = null;
	public String vaultName = null;
	public String jobId = null;
}
