/*
 * Runs a background thread that repeatedly reads job status notifications from every SQS queue
 * registered in QueueRegistry and applies them to the matching queued jobs. For each message it
 * unwraps the SNS envelope, looks the job id up in the registry's item map, updates that job's
 * status and last check date, and deletes the message. It then waits about two and a half minutes
 * before polling again. The loop continues while ApplicationState reports the application as
 * running, and failures are logged so the thread carries on to the next pass.
 */
package unnamed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A worker thread that waits for job status notifications in SQS queues.
 */
public class JobStatusPoller extends Thread {

    private static Log log = LogFactory.getLog(JobStatusPoller.class);

    private static JobStatusPoller instance = null;

    /**
     * Creates the poller and starts its thread on the first call; later calls return the instance
     * already started.
     */
    public static JobStatusPoller getInstance() {
        if (instance == null) {
            instance = new JobStatusPoller();
            instance.start();
        }
        return instance;
    }

    /**
     * Checked only before each queue in a pass: setting it skips the remaining queues of that
     * pass, but the outer loop keeps running and polls again after the wait.
     */
    public boolean stopRequested = false;

    /**
     * Remaining one-second waits before the next poll; it is public and re-read on every pass of
     * the wait loop, so setting it negative ends the wait after the current second.
     */
    public long pollCountdown = 0L;

    @Override
    public void run() {
        while (ApplicationState.current().running) {
            try {
                final QueueRegistry queueRegistry = QueueRegistry.getInstance();
                if (queueRegistry.enabled) {
                    try {
                        for (final QueueRegistry.GlacierQueue queue : QueueRegistry.getInstance().queues.values()) {
                            if (stopRequested) {
                                break;
                            }
                            // A message that is not deleted below stays in SQS and is delivered
                            // again on a later receive.
                            for (final Message message : queue.sqsClient.receiveMessages(new ReceiveRequest(queue.queueUrl)).getMessages()) {
                                String messageBody = message.body;
                                // A body that does not start with a JSON brace is treated as
                                // Base64 and decoded first, so both plain and encoded SNS
                                // envelopes can be parsed.
                                if (!messageBody.startsWith("{")) {
                                    messageBody = new String(Base64Util.decode(messageBody));
                                }
                                try {
                                    final JsonNode sns = JsonSupport.parse(messageBody);
                                    // The envelope's Message field carries the job notification as
                                    // a JSON string; escaped quotes are unescaped before it is
                                    // parsed as a second document holding JobId and StatusMessage.
                                    final JsonNode messageNode = JsonSupport.parse(sns.get("Message").asText().replace("\\\"", "\""));
                                    // If JobId or StatusMessage is absent, get returns null and
                                    // this call throws, which lands in the catch below and ends
                                    // the rest of this pass.
                                    final String jobId = messageNode.get("JobId").asText();
                                    final String statusMessage = messageNode.get("StatusMessage").asText();

                                    if (jobId != null) {
                                        final TransferJob item = queueRegistry.items.get(jobId);
                                        if (item == null) {
                                            // An unknown job id is only logged; the message is not
                                            // deleted, so it will be received again on later
                                            // passes.
                                            QueueRegistry.log.warn("Item not found, jobId = " + jobId);
                                        } else if (item instanceof ArchiveTransferJob) {
                                            final ArchiveTransferJob parent = (ArchiveTransferJob) item;
                                            try {
                                                // The message is deleted even if the update fails
                                                parent.lastCheckDate = new Date();
                                                // StatusMessage is compared with the enum names, so
                                                // "Succeeded" maps to GLACIER_STATUS_SUCCEEDED; a
                                                // value matching none leaves jobStatus unchanged,
                                                // yet the check date is still set and the message
                                                // deleted.
                                                if (JobStatusCode.Succeeded.toString().equals(statusMessage)) {
                                                    parent.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                                                }
                                                if (JobStatusCode.Failed.toString().equals(statusMessage)) {
                                                    parent.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                                                }
                                                if (JobStatusCode.InProgress.toString().equals(statusMessage)) {
                                                    parent.jobStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
                                                }
                                            } finally {
                                                queue.deleteMessage(message);
                                            }
                                        } else if (item instanceof GlacierRestoreSettings) {
                                            // This branch uses the same mapping, but stores the
                                            // value in jobStatus.
                                            final GlacierRestoreSettings parent = (GlacierRestoreSettings) item;
                                            try {
                                                parent.lastCheckDate = new Date();
                                                if (JobStatusCode.Succeeded.toString().equals(statusMessage)) {
                                                    parent.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                                                }
                                                if (JobStatusCode.Failed.toString().equals(statusMessage)) {
                                                    parent.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                                                }
                                                if (JobStatusCode.InProgress.toString().equals(statusMessage)) {
                                                    parent.jobStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
                                                }
                                            } finally {
                                                queue.deleteMessage(message);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Rethrowing leaves both inner loops, so one unparseable
                                    // message stops processing of all remaining messages and
                                    // queues until the next poll, and that message is not deleted.
                                    throw new StatusParseException("Unable to parse status message: " + messageBody, ex);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Logs the failure of this pass; the wait and the next poll still follow.
                        log.error(ex);
                    }
                }
            } catch (Exception ex) {
                // Catches failures outside the queue loop, such as getting the registry, so the
                // thread keeps looping.
                log.error(ex.getMessage(), ex);
            }
            try {
                pollCountdown = 150L; // counts down the one-second waits before the next poll
                // The decrement comes before each wait, so from 150 the loop waits 151 times (the
                // counter ends at -1), about 151 seconds unless woken by notify on this object.
                while (pollCountdown >= 0L) {
                    pollCountdown -= 1L;
                    synchronized (this) {
                        wait(1000L);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early; it is logged and, if the application is still
                // running, the outer loop polls again at once.
                log.error(ex.getMessage(), ex);
            }
        }
    }
}
