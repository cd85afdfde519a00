// Stands in for the AWS SDK's policy Condition: an operator (such as ArnLike), the key it tests
// (such as aws:SourceArn) and the values it allows.
package unnamed;

import java.util.Arrays;
import java.util.List;

public class PolicyCondition {

	final String type;
	final String conditionKey;
	final List<String> values;

	public PolicyCondition(String type, String conditionKey, String... values) {
		this.type = type;
		this.conditionKey = conditionKey;
		this.values = Arrays.asList(values);
	}
}
