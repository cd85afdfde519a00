// Stands in for the AWS SDK's SQSActions: the SQS actions a policy names.
package unnamed;

public enum SqsAction implements PolicyAction {
	SendMessage("sqs:SendMessage");

	private final String actionName;

	SqsAction(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}
}
