// Stands in for the AWS SDK's policy Statement: its effect, principals, actions, resources and
// conditions.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PolicyStatement {

	public enum Effect {
		Allow
	}

	final Effect effect;
	public List<PolicyPrincipal> principals = new ArrayList<PolicyPrincipal>();
	public List<PolicyAction> actions = new ArrayList<PolicyAction>();
	public List<PolicyResource> resources = new ArrayList<PolicyResource>();
	public List<PolicyCondition> conditions = new ArrayList<PolicyCondition>();

	public PolicyStatement(Effect effect) {
		this.effect = effect;
	}
}
