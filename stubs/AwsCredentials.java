// Stands in for the AWS SDK's credentials: an access key and its secret key. The AWS stand-in
// (AwsStandIn) checks them against its credentials.properties when that file is there.
package unnamed;

public final class AwsCredentials {

	final String accessKey;
	final String secretKey;

	public AwsCredentials(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}
}
