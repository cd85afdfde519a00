// Stands in for the AWS SDK's service exception (AmazonServiceException and its S3, Glacier and
// CloudFront kinds): the error the AWS stand-in (AwsStandIn) answers with, and its HTTP status code.
package unnamed;

/**
 * Holds only the message and status code, unlike the SDK's exception, which also carries an error
 * code, request id and service name.
 */
public class GlacierServiceException extends RuntimeException {

	public final int statusCode;

	public GlacierServiceException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}
}
