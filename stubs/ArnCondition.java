// Stands in for the AWS SDK's ArnCondition: a policy condition comparing an ARN key with a pattern.
package unnamed;

public final class ArnCondition extends PolicyCondition {

	public enum ConditionOperator {
		ArnLike
	}

	public ArnCondition(ConditionOperator operator, String conditionKey, String value) {
		super(operator.toString(), conditionKey, value);
	}
}
