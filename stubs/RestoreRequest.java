// Stands in for the AWS SDK's S3 RestoreObjectRequest: how many days the restored copy stays, and
// the retrieval tier (Standard, Expedited, Bulk).
package unnamed;

public final class RestoreRequest {

	final int days;
	final String tier;

	public RestoreRequest(int days, String tier) {
		this.days = days;
		this.tier = tier;
	}
}
