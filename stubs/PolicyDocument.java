// Stands in for the AWS SDK's policy Policy: a list of statements, written as the JSON policy
// language.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PolicyDocument {

	public List<PolicyStatement> statements = new ArrayList<PolicyStatement>();

	public String toJson() {
		return new PolicyWriter().toJson(this);
	}
}
