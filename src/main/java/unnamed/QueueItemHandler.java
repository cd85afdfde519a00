/*
 * Declares the operations a per-job-type handler provides: marking failure, deciding retry, batch
 * support, testing whether a job is finished, running one job, splitting a job over a listing, and
 * final completion through a TaskCallback.
 */
package unnamed;

import java.io.IOException;

public interface QueueItemHandler {

    void markFailed(TransferJob item);

    boolean canRetry(TransferJob item);

    boolean supportsBatch();

    boolean isFinished(TransferJob item);

    void execute(TransferJob item, ConnectionInfo connection) throws ListingException, IOException;

    void dispatch(TransferJob item, ConnectionInfo source, ConnectionInfo target, FileObject[] objectList, TaskCallback callback) throws ListingException, IOException;

    void complete(TransferJob item, TaskCallback callback);

}
