package unnamed;

import java.util.Date;

/**
 * A download whose data an archive retrieval job has to make ready first: the retrieval job's
 * status (TransferJob.GLACIER_STATUS_*) and when it was last checked.
 */
public class ArchiveTransferJob extends TransferJob {
    public short jobStatus = GLACIER_STATUS_NOT_STARTED;
    /**
     * Starts null, before any check.
     */
    public Date lastCheckDate = null;
}
