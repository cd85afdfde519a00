// Stands in for the AWS SDK's Glacier DescribeJobResult: the job's id, action, creation date, status
// code (see JobStatusCode) and whether it has completed.
package unnamed;

import java.util.Date;

public final class JobStatusResponse {

	public String jobId = null;
	public String action = null;
	public Date creationDate = null;
	public String statusCode = null;
	public Boolean done = null;
}
