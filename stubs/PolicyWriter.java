// Stands in for the AWS SDK's JsonPolicyWriter: writes a policy in the JSON policy language
// (Version, Statement, Effect, Principal, Action, Resource, Condition).
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class PolicyWriter {

	private static final ObjectMapper JSON = new ObjectMapper();

	public String toJson(PolicyDocument policy) {
		ObjectNode doc = JSON.createObjectNode();
		doc.put("Version", "2012-10-17");
		ArrayNode statements = doc.putArray("Statement");
		int sid = 1;
		for (PolicyStatement st : policy.statements) {
			ObjectNode s = statements.addObject();
			s.put("Sid", String.valueOf(sid++));
			s.put("Effect", st.effect.toString());
			ObjectNode principal = s.putObject("Principal");
			for (PolicyPrincipal p : st.principals)
				array(principal, p.provider).add(p.id);
			ArrayNode actions = s.putArray("Action");
			for (PolicyAction a : st.actions)
				actions.add(a.getActionName());
			ArrayNode resources = s.putArray("Resource");
			for (PolicyResource r : st.resources)
				resources.add(r.id);
			if (!st.conditions.isEmpty()) {
				ObjectNode conditions = s.putObject("Condition");
				for (PolicyCondition c : st.conditions) {
					ObjectNode op = conditions.has(c.type) ? (ObjectNode) conditions.get(c.type) : conditions.putObject(c.type);
					ArrayNode values = array(op, c.conditionKey);
					for (String v : c.values)
						values.add(v);
				}
			}
		}
		try {
			return JSON.writeValueAsString(doc);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ArrayNode array(ObjectNode node, String name) {
		return node.has(name) ? (ArrayNode) node.get(name) : node.putArray(name);
	}
}
