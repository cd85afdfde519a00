// Stands in for the AWS SDK's policy Principal: who a statement applies to; AllUsers is everyone
// ("AWS": "*").
package unnamed;

public final class PolicyPrincipal {

	public static final PolicyPrincipal AllUsers = new PolicyPrincipal("AWS", "*");

	final String provider;
	final String id;

	public PolicyPrincipal(String provider, String id) {
		this.provider = provider;
		this.id = id;
	}
}
