/*
 * Advances a Glacier restore job by one step on each `execute` call, choosing the path by the
 * source site's protocol. On FTP-type sites, it reads the object's metadata through
 * `checkRestoreStatus` and asks the storage provider to restore the object. On Glacier vault
 * sites, it starts an archive or inventory retrieval job, optionally attaching a notification
 * topic from the shared `QueueRegistry`, then polls the job status. `complete` turns the resulting
 * state into a queue status: pending jobs go back to queuing, success spawns a download child job,
 * and failure removes the registry entry. The registry, keyed by Glacier job id, is shared by all
 * jobs.
 */
package unnamed;

import com.amazonaws.services.glacier.model.ResourceNotFoundException;
import com.amazonaws.services.sns.model.AuthorizationErrorException;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.StorageMetadata;
import unnamed.QueueRegistry.GlacierQueue;

/**
 * Drives a Glacier restore through jobStatus: NOT_STARTED and POOLING request a restore,
 * INPROGRESS polls it, SUCCEEDED is ready and FAILED has failed. It serves FTP-type archive-class
 * objects and Glacier vaults.
 */
public class GlacierRestoreHandler implements QueueItemHandler
{
    private static Log logger = LogFactory.getLog(GlacierRestoreHandler.class);

    @Override
    public void markFailed(TransferJob item) {
        // Intentionally empty; failure is recorded by `execute` and `complete` through
        // `grs.status`.
        ;
    }

    @Override
    public boolean canRetry(TransferJob item) {
        // The queue never retries this job; the Glacier branch tracks its own retries with
        // `countRetry` and `retryCount`.
        return false;
    }

    @Override
    public boolean supportsBatch() {
        return false;
    }

    @Override
    public boolean isFinished(TransferJob item) {
        // Always false; the outcome is carried by `grs.status`, set in `execute` and `complete`.
        return false;
    }

    /**
     * Returns true when the object is readable (not archive class, or restore done), false while a
     * restore runs, and null when no restore has been requested or its state cannot be read.
     */
    private static Boolean checkRestoreStatus(GlacierRestoreSettings grs, ConnectionInfo ci)
            throws IOException, FtpException
    {
        StorageMetadata metadata = ci.fetchMetadata(grs.sourceSite.getPath());
        // The check time is stamped before the metadata is inspected, so it is updated even when
        // the result is null.
        grs.lastCheckDate = new Date();

        Map<String,String> usermetadata = metadata.getUserMetadata();
        String storageClass = usermetadata.get("x-amz-storage-class");
        // Deep Archive objects cannot be restored with the expedited tier, so the job's tier drops
        // to standard for any restore request made later.
        if ("DEEP_ARCHIVE".equals(storageClass) &&
                TransferJob.GLACIER_RETRIEVE_TIER_EXPEDITED == grs.tier) {
            grs.tier = TransferJob.GLACIER_RETRIEVE_TIER_STANDARD;
        }

        if (!GlacierStorage.isArchiveClass(storageClass)) {
            return true;
        }

        String restoreStatus = usermetadata.get("x-amz-restore");
        if (restoreStatus != null) {
            Map<String, String> statusMap = MetadataParser.parse(restoreStatus);
            String ongoingRequest = statusMap.get("ongoing-request");
            if (ongoingRequest != null) {
                // The value is compared with its quotes: `"false"` means the restore finished and
                // gives true, while `"true"` gives false; lowercasing lets `"FALSE"` match too.
                if (ongoingRequest.toLowerCase().equals("\"false\"")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // The header exists but has no `ongoing-request` key, which is treated like no
                // restore at all.
                return null;
            }
        }
        return null;
    }

    /**
     * Synchronized because the registry map is shared by concurrent jobs. The quota is charged even
     * when the job is not registered.
     */
    private synchronized void registerRestoreJob(GlacierRestoreSettings grs) {
        FtpFile  sourceFile = (FtpFile)grs.sourceSite;
        ServerInfo site = (ServerInfo)sourceFile.getSite();
        if (site.isGlacier()) {
            QueueRegistry registry = QueueRegistry.getInstance();
            // The entry is stored only while the registry is enabled; it is keyed by the job id
            // that `execute` recorded just before.
            if (registry.enabled)
                registry.items.put(grs.glacierJobId, grs);
        }
        grs.chargeQuota();
    }

    @Override
    public void execute(TransferJob j, ConnectionInfo ci)
            throws FtpException, IOException
    {
        GlacierRestoreSettings grs = (GlacierRestoreSettings)j;
        FtpFile  sourceFile = (FtpFile)grs.sourceSite;
        ServerInfo site = (ServerInfo)sourceFile.getSite();
        // FTP-type sites restore objects in place; Glacier sites run retrieval jobs; any other
        // protocol is rejected at the end.
        if(site.isFtp()) {
            switch (grs.jobStatus) {
                case TransferJob.GLACIER_STATUS_NOT_STARTED:
                case TransferJob.GLACIER_STATUS_POOLING:
                    // The owner value is tested with `isArchiveClass`; when it is set and not
                    // archive class, the job succeeds with no request at all.
                    if (sourceFile.getOwner() != null) {
                        if (!GlacierStorage.isArchiveClass(sourceFile.getOwner())) {
                            grs.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                            break;
                        }
                    }

                    try{
                        Boolean status = checkRestoreStatus(grs, ci);
                        if (status == null) {
                            // no restore running yet: request one
                            RestoreRequest request = new RestoreRequest(grs.restoreDays, grs.getTierName());
                            // `jobDate` is stamped before the restore call, so it marks when the
                            // request was made.
                            grs.jobDate = new Date();
                            // Only `GlacierStorage` providers receive the request; with any other
                            // provider the job still moves to in progress.
                            if (ci.provider instanceof GlacierStorage) {
                                try {
                                    ((GlacierStorage) ci.provider).restoreObject(sourceFile.getPath(), request);
                                } catch (FtpException x) {
                                    ConnectionInfo.log.error(x);
                                    throw x;
                                } catch (IOException e) {
                                    ConnectionInfo.log.error(e);
                                    throw e;
                                } finally {
                                    // The access time is updated whether the restore call
                                    // succeeded or threw.
                                    ci.setLastAccessTime(System.currentTimeMillis());
                                }
                            }
                            grs.jobStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
                        }
                        else if (status) {
                            if (ci.listener!= null) {
                                ci.listener.reportStatus("RESTORE Succeeded");
                            }
                            grs.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                        } else {
                            // The state stays `NOT_STARTED` or `POOLING`, so the next call checks
                            // again; since a restore is running, it does not request another one.
                            if (ci.listener != null) {
                                ci.listener.reportStatus("RESTORE In-Progress");
                            }
                        }
                    } catch (FtpException e) {
                        // Only a service error carries a status code; any other error is rethrown.
                        if (!(e.getCause() instanceof GlacierServiceException)) {
                            throw e;
                        }
                        GlacierServiceException ge = (GlacierServiceException)e.getCause();
                        // Status 409 means a restore is already running: the job moves to in
                        // progress with an earlier start date.
                        if (ge.statusCode == 409){
                            //update grs's starting date
                            Date date = new Date();
                            // 60 × 60 × 1000 × 60 ms is 216,000,000 ms, so the start date is set
                            // 60 hours in the past.
                            date.setTime(date.getTime() - 60L * 60L * 1000L * 60L);
                            grs.jobDate = date;
                            grs.jobStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
                        }

                        ge = (GlacierServiceException)e.getCause();
                        // Only 503 is absorbed, marking the job failed with the error message;
                        // every other code, 409 included, is rethrown after the changes above.
                        if (ge.statusCode == 503) {
                            grs.errorMessage = e.getMessage();
                            grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        } else {
                            throw e;
                        }
                    }
                    break;
                case TransferJob.GLACIER_STATUS_INPROGRESS:
                    // Null here means the restore record is gone, so the job fails; true means
                    // done; false keeps polling.
                    Boolean status = checkRestoreStatus(grs, ci);
                    if (status == null){
                        grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        return;
                    }
                    else if (status) {
                        grs.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                        return;
                    }
                    break;
                case TransferJob.GLACIER_STATUS_SUCCEEDED:
                    break;
                case TransferJob.GLACIER_STATUS_FAILED:
                    // A failed restore turns into a failed queue status.
                    grs.status = TransferJob.STATUS_FAIL;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown Glacier restore status: "
                            + grs.getStatusText());
            }
        } else if (site.isGlacier()) {
            switch(grs.jobStatus) {
                case TransferJob.GLACIER_STATUS_NOT_STARTED:
                case TransferJob.GLACIER_STATUS_POOLING: {
                    String jobId;
                    try{
                        GlacierClient client = (GlacierClient)ci.provider;
                        FtpFile sf = (FtpFile)grs.sourceSite;
                        if (sf.getSite() == null) {
                            throw new FtpException("Source file's site is null");
                        }
                        // The site's host is used as the account id for the cache lookup.
                        String accountId = sf.getSite().getHost();
                        String sourcePath = sf.getPath();
                        // The vault name comes from the path; a null object key means the path
                        // names the vault itself.
                        String vaultName = GlacierClient.vaultNameFor(sourcePath);
                        if (vaultName == null) {
                            throw new FtpException("Vault name is null");
                        }
                        String objectKey = GlacierClient.findObjectKey(sourcePath);
                        String archiveId = null;

                        JobParameters jobParams = null;

                        // A vault path builds an inventory retrieval only when `ignoreRetrieval`
                        // is set: CSV when the target ends in `.csv` (e.g. `list.csv`), JSON
                        // otherwise.
                        if (objectKey == null) {
                            if (grs.ignoreRetrieval) {
                                String target = grs.targetSite.getPath();
                                if (target.endsWith(".csv")) {
                                    jobParams = new JobParameters()
                                        .setFormat("CSV")
                                        .setType("inventory-retrieval");
                                } else {
                                    jobParams = new JobParameters()
                                        .setFormat("JSON")
                                        .setType("inventory-retrieval");
                                }
                            }
                        } else {
                            // The archive id is looked up in `ObjectCache` by site, account, vault
                            // and key; a missing entry or id fails the job with no retries.
                            StorageObject entry = ObjectCache.getInstance().lookup(
                                    (ServerInfo)sf.getSite(), accountId, vaultName, objectKey);
                            if (entry == null) {
                                grs.errorMessage = "StorageObject key not found in cache";
                                grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                                grs.status = TransferJob.STATUS_FAIL;
                                // break leaves the whole switch case, so no job is started.
                                break;
                            }
                            archiveId = entry.archiveId;
                            if (archiveId == null) {
                                grs.errorMessage = "archiveId is null";
                                grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                                grs.status = TransferJob.STATUS_FAIL;
                                break;
                            }
                            jobParams = new JobParameters();
                            jobParams.archiveId = archiveId;
                            jobParams = jobParams.setType("archive-retrieval");
                            // The retrieval tier is sent only when retrieval is not ignored.
                            if (!grs.ignoreRetrieval){
                                jobParams.tier = grs.getTierName();
                            }
                            // A range is optional, but a range that yields no range string aborts
                            // the request.
                            if (grs.getRange() != null) {
                                String rangeString = grs.getRange().toRangeString();
                                if (rangeString == null) {
                                    throw new FtpException("The range string for archieve retrieval is null");
                                }
                                jobParams.range = rangeString;
                            }
                        }

                        // The notification queue is looked up by `user@host`. It is created only
                        // when an `sqs.` service host is found, then stored so later jobs for the
                        // same account reuse it, and its topic ARN is attached to the job.
                        QueueRegistry registry = QueueRegistry.getInstance();
                        try {
                            if (registry.enabled) {
                                ServerInfo serverInfo = (ServerInfo)grs.sourceSite.getSite();
                                GlacierQueue queue = registry.queues.get(serverInfo.getUser() + "@" + serverInfo.getHost());
                                if (queue == null) {
                                    String sqsHost = GlacierClient.findServiceHost(serverInfo.getHost(), "sqs.");
                                    if(sqsHost != null) {
                                        SqsClient sqsClient = GlacierClient.createSqsClient(serverInfo);
                                        SnsClient snsClient = GlacierClient.createSnsClient(serverInfo);
                                        queue = registry.new GlacierQueue(sqsClient, snsClient, serverInfo);
                                        registry.queues.put(serverInfo.getUser() + "@" + serverInfo.getHost(), queue);
                                    }
                                }
                                if (queue != null) {
                                    jobParams = jobParams.setTopicArn(queue.topicArn);
                                }
                            }
                        } catch (QueueException e) {
                            if(registry.enabled == false) {
                                logger.error(e.getMessage(), e);
                            } else {
                                registry.enabled = false;
                            }
                        }

                        // Example message: `InitiateJob for
                        // <path>,archiveId=<id>,range=<range>,tier=<tier>`; the id and range parts
                        // are omitted when absent.
                        String message = "InitiateJob for " + sourcePath +
                                (archiveId == null ? "" : (",archiveId=" + archiveId)) +
                                (grs.getRange() == null ? "" : (",range=" + grs.getRange().toRangeString())) +
                                ",tier=" + grs.getTierName();
                        if (ci.listener != null) {
                            ci.listener.reportInfo(message);
                        }
                        logger.info(message);
                        try{
                            jobId = client.initiateJob(vaultName, jobParams);
                        } catch (AuthorizationErrorException e) {
                            if (registry.enabled == false) {
                                logger.error(e.getMessage(), e);
                                throw e;
                            } else {
                                registry.enabled = false;
                                //re-submit
                                jobParams.setTopicArn(null);
                                jobId = client.initiateJob(vaultName, jobParams);
                            }
                        }

                        // `lastCheckDate` starts equal to `jobDate`, so polling times are measured
                        // from the initiation.
                        grs.glacierJobId = jobId;
                        grs.jobDate = new Date(System.currentTimeMillis());
                        grs.jobStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
                        grs.lastCheckDate = grs.jobDate;

                        if (ci.listener != null) {
                            ci.listener.reportStatus("Succeeded");
                        }
                        logger.info("Successed");
                        //need to register the restore job
                        registerRestoreJob(grs);
                    }catch (ResourceNotFoundException e){
                        if (ci.listener != null) {
                            ci.listener.reportError(e.getMessage());
                        }
                        grs.countRetry(-1);
                        grs.errorMessage = e.getMessage();
                        grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        grs.status = TransferJob.STATUS_FAIL;
                    }catch (Exception e){
                        if (ci.listener != null) {
                            ci.listener.reportError(e.getMessage());
                        }
                        logger.trace(e);
                        grs.countRetry(-1);
                        grs.errorMessage = e.getMessage();
                        grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        ServerInfo srv = (ServerInfo)grs.sourceSite.getSite();
                        if (grs.retryCount >= srv.getMaxRetries()) {
                            grs.status = TransferJob.STATUS_FAIL;
                        }
                    }
                    break;
                }
                case TransferJob.GLACIER_STATUS_INPROGRESS:{
                    try{
                        GlacierClient client = (GlacierClient)ci.provider;
                        // Without a connected client, the poll is skipped and the state kept, so
                        // the next call tries again.
                        if (client == null || client.amazonClient == null || !ci.connected) {
                            logger.error("FTP client is not connected!");
                            break;
                        }
                        FtpFile sf = (FtpFile)grs.sourceSite;
                        String sourcePath = sf.getPath();
                        String vaultName = GlacierClient.vaultNameFor(sourcePath);
                        JobStatusRequest request = new JobStatusRequest();
                        request.vaultName = vaultName;
                        request.jobId = grs.glacierJobId;
                        request.accountId = null;
                        JobStatusResponse response = client.getJobStatus(request);
                        String statusCode = response.statusCode;
                        grs.lastCheckDate = new Date();
                        // Codes are checked in order: Succeeded, Failed, then the `done` flag,
                        // then InProgress; any other code leaves the state unchanged.
                        if (JobStatusCode.Succeeded.toString().equals(statusCode)) {
                            grs.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                        }
                        else if (JobStatusCode.Failed.toString().equals(statusCode)) {
                            grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        }
                        else if ((response.done != null) && response.done) {
                            grs.jobStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
                        }
                        else if (JobStatusCode.InProgress.toString().equals(statusCode)) {
                            grs.jobStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
                        }
                    }catch (ResourceNotFoundException e){
                        grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        grs.status = TransferJob.STATUS_FAIL;
                        throw new FtpException(e.getMessage());
                    }catch (QueueException e){
                        ServerInfo srv = (ServerInfo)grs.sourceSite.getSite();
                        if (grs.retryCount >= srv.getMaxRetries()) {
                            grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        }
                        throw new FtpException(e.getMessage());
                    }catch (Exception e){
                        throw new FtpException(e.getMessage());
                    }
                    break;
                }
                case TransferJob.GLACIER_STATUS_SUCCEEDED:
                    break;
                case TransferJob.GLACIER_STATUS_FAILED:{
                    // The registry entry is removed and the id cleared, so repeated calls do not
                    // remove it again.
                    if (grs.glacierJobId != null) {
                        QueueRegistry registry = QueueRegistry.getInstance();
                        registry.removeItem(grs.glacierJobId);
                        grs.glacierJobId = null;
                    }
                    grs.status = TransferJob.STATUS_FAIL;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown Glacier restore status: "
                            + grs.getStatusText());
            }
        } else {
            // Only FTP-type and Glacier sites are handled.
            throw new IllegalArgumentException("Unsupported Site Protocol: " + site.protocol);
        }
    }

    @Override
    public void dispatch(TransferJob job, ConnectionInfo sourceCi, ConnectionInfo targetCi,
            FileObject[] items, TaskCallback callback) throws FtpException, IOException {
    }

    @Override
    public void complete(TransferJob job, TaskCallback callback) {
        GlacierRestoreSettings grs = (GlacierRestoreSettings)job;
        // Maps the restore state onto the queue status after each `execute` step.
        switch(grs.jobStatus) {
            case TransferJob.GLACIER_STATUS_NOT_STARTED:
            case TransferJob.GLACIER_STATUS_INPROGRESS:
            case TransferJob.GLACIER_STATUS_POOLING:
                // Pending states go back to queuing so the job is executed again.
                grs.status = TransferJob.STATUS_QUEUING;
                break;
            case TransferJob.GLACIER_STATUS_SUCCEEDED:
                // The download request carries the `ignoreRetrieval` and FXP settings over from
                // the restore job.
                DownloadRequest request = new DownloadRequest();

                request.ignoreRetrieval = grs.ignoreRetrieval;
                request.setUseFxp(grs.useFxp);

                grs.status = TransferJob.STATUS_SUCCESS;
                // the restore list keeps the entries' folders below the target folder
                if (!grs.targetSite.isRemote())
                    new java.io.File(grs.targetSite.getPath()).getParentFile().mkdirs();
                // The download job goes from the same source to the same target as the restore
                // job.
                TransferJob transferJob = DialogCentering.createJob(grs.sourceSite, grs.sourceHost,
                        grs.targetSite, grs.targetHost, request);

                ServerInfo site = (ServerInfo)grs.sourceSite.getSite();
                if (site.isGlacier()) {
                    // A vault download needs the retrieval job id. It is copied to the download
                    // job, the registry entry is removed, and the child is submitted; without an
                    // id, the restore fails.
                    if (grs.glacierJobId != null) {
                        transferJob.setJobId(grs.glacierJobId);
                        QueueRegistry registry = QueueRegistry.getInstance();
                        registry.removeItem(grs.glacierJobId);
                        callback.submitChildren(grs, new Object[]{transferJob});
                    } else {
                        grs.jobStatus = TransferJob.GLACIER_STATUS_FAILED;
                        grs.errorMessage = "JobId is null";
                        grs.status = TransferJob.STATUS_FAIL;
                    }
                } else {
                    // Non-Glacier sites need no job id, so the download is submitted at once.
                    callback.submitChildren(grs, new Object[]{transferJob});
                }

                break;
            case TransferJob.GLACIER_STATUS_FAILED:
                // Failure releases the registry entry the same way the failed case in `execute`
                // does.
                grs.status = TransferJob.STATUS_FAIL;
                if (grs.glacierJobId != null) {
                    QueueRegistry registry = QueueRegistry.getInstance();
                    registry.removeItem(grs.glacierJobId);
                    grs.glacierJobId = null;
                }
                break;
            default:
                break;
        }
    }
}
