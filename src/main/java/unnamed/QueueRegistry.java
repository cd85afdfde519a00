/*
 * Holds the shared map of queued transfer jobs keyed by job id and the map of SQS queues that
 * deliver their status notifications, which JobStatusPoller reads on each pass. Each GlacierQueue,
 * when constructed, points its SQS and SNS clients at the server's host and creates or reuses a
 * queue and a topic. It then grants the topic permission to send to the queue and subscribes the
 * queue to the topic.
 */
package unnamed;

import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry of queued items by job id and of the SQS queues that deliver
 * their job status notifications.
 */
public class QueueRegistry {

    static final Log log = LogFactory.getLog(QueueRegistry.class);

    /**
     * Job id to queued job; the poller looks up ids from notifications here, and removeItem drops
     * an entry.
     */
    Map<String, TransferJob> items = new HashMap<>();
    Map<String, GlacierQueue> queues = new HashMap<>();

    /**
     * When false, JobStatusPoller skips reading the queues but keeps its wait cycle.
     */
    boolean enabled = true;

    private static QueueRegistry instance = null;


    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static QueueRegistry getInstance() {
        if (instance == null) {
            instance = new QueueRegistry();
        }
        return instance;
    }

    public final void removeItem(final String jobId) {
        items.remove(jobId);
    }


    public final class GlacierQueue {

        private ServerInfo serverInfo;

        SqsClient sqsClient;
        private SnsClient snsClient;
        String queueUrl;
        String topicArn;

        public GlacierQueue(SqsClient sqsClient, SnsClient snsClient, ServerInfo serverInfo) {
            this.sqsClient = sqsClient;
            // Endpoints are set before any request so the queue and topic are created at the
            // server's host, with the sqs. and sns. prefixes passed to buildEndpoint.
            sqsClient.setEndpoint(GlacierClient.buildEndpoint(serverInfo.getHost(), "sqs."));
            this.snsClient = snsClient;
            snsClient.setEndpoint(GlacierClient.buildEndpoint(serverInfo.getHost(), "sns."));
            this.serverInfo = serverInfo;
            // The queue name includes the server id, giving one queue per server, while all
            // servers share one topic name.
            final String queueName = "glacier-archive-transfer-crossftp-" + this.serverInfo.getId();
            final String topicName = "glacier-archive-transfer-crossftp";
            queueUrl = sqsClient.createQueue(new CreateQueueRequest(queueName)).queueUrl;
            topicArn = snsClient.createTopic(new CreateTopicRequest(topicName)).topicArn;
            // The queue ARN, not its URL, is needed both for the policy resource and as the SNS
            // subscription endpoint.
            final String queueArn = sqsClient.getQueueAttributes(new GetQueueAttributesRequest(queueUrl).setAttribute("QueueArn")).getAttributes().get("QueueArn");
            final Policy policyDocument = new Policy();
            final Statement statement = new Statement(Statement.Effect.Allow);
            // The statement lets any principal send to this queue only when the request's source
            // ARN matches the topic, which allows SNS to deliver into it.
            statement.setPrincipals(Arrays.asList(Principal.AllUsers));
            statement.setActions(Arrays.asList(new Action[] { SQSActions.SendMessage }));
            statement.setResources(Arrays.asList(new Resource(queueArn)));
            statement.setConditions(Arrays.asList(new Condition[] {
                new ArnCondition(ArnCondition.ArnComparisonType.ArnLike, "aws:SourceArn", topicArn)
            }));
            policyDocument.setStatements(Arrays.asList(new Statement[] { statement }));
            sqsClient.setQueuePolicy(new SetQueuePolicyRequest(queueUrl, mapOf("Policy", policyDocument.toJson())));
            snsClient.subscribe(new SubscribeRequest(topicArn, "sqs", queueArn));
        }

        void deleteMessage(final Message message) {
            try {
                // Deletion needs the receipt handle from the receive that returned this message.
                sqsClient.deleteMessage(new DeleteMessageRequest(queueUrl, message.receiptHandle));
            } catch (Exception ex) {
                // failures to delete are ignored
            }
        }

        private static Map<String, String> mapOf(final String... args) {
            final Map<String, String> map = new HashMap<>();
            // The loop body runs once, for i = 0, so only args[0] maps to args[1]; the single call
            // here passes one key-value pair.
            for (int i = 0; i < 2; i += 2) {
                map.put(args[0], args[1]);
            }
            return map;
        }
    }
}
