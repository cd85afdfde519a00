// Stands in for the AWS SDK's policy Action (com.amazonaws.auth.policy.Action): an action a policy
// statement names, such as sqs:SendMessage.
package unnamed;

public interface PolicyAction {

	String getActionName();
}
