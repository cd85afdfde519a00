/*
 * Renames one source item to its target path on a remote site, and turns a folder rename into a
 * set of child move jobs. When `dispatch` receives the folder's listed items, it builds one move
 * job per item, with a target of the same name under the new folder. If the folder is empty, it
 * renames the folder directly and finishes. Otherwise it queues the children and submits them with
 * the parent job, which is left queuing. `markFailed` fails bucket items on Glacier sites, and
 * `canRetry` depends on the source site's retryable flag.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GlacierRenameOperation implements QueueItemHandler
{
    @Override
    public boolean canRetry(TransferJob job)
    {
        // Retry is allowed only when the source item's site reports itself retryable.
        if (((ServerInfo) job.sourceSite.getSite()).isRetryable()) {
            return true;
        }
        return false;
    }


    @Override
    public boolean supportsBatch()
    {
        return false;
    }


    @Override
    public void execute(TransferJob job, ConnectionInfo ci)
            throws FtpException, IOException
    {
        FtpFile file = (FtpFile) job.sourceSite;

        // `renameTo` reports failure by returning false; it is turned into an `FtpException` so
        // the caller sees the failure.
        if (!file.renameTo(job.targetSite, ci)) {
                throw new FtpException( "Failed to rename " + file.getPath());
            }
    }


    @Override
    public void dispatch(TransferJob job, ConnectionInfo sourceCi, ConnectionInfo targetCi,
            FileObject[] items, TaskCallback callback)
        throws FtpException, IOException
    {
        ((FtpFile) job.sourceSite).getSite();
        FtpFile newFolder = (FtpFile) job.targetSite;

        // One extra slot is reserved because the parent job itself is appended after the children.
        List<TransferJob> subjobs = new ArrayList<TransferJob>(items.length + 1);

        // The array's monitor is held while its entries are read, so code locking the same array
        // cannot interleave.
        synchronized (items)
        {
            FolderHandle sourceHost = job.sourceHost;
            FolderHandle targetHost = job.targetHost;

            for (int idx = 0; idx < items.length; idx++) {
                FtpFile ff = (FtpFile) items[idx];

                TransferJob child = new TransferJob();
                child.sourceSite = ff;
                child.sourceHost = sourceHost;
                child.extensionType = TransferJob.EXTENSION_TYPE_MOVE_TO;
                // Each target is the new folder plus the item's name, and it copies the source's
                // type, size and modified date.
                FtpFile targetItem = FtpFile.resolveRelative(newFolder, items[idx].getName());
                targetItem.setType(ff.getType());
                targetItem.setSize(ff.getSize());
                targetItem.setModifiedDate(ff.getModifiedDate());
                child.targetSite = targetItem;

                subjobs.add(child);
            }
        }

        // An empty folder has nothing to move, so the folder itself is renamed and the job
        // finished at once.
        if (subjobs.size() == 0) {
            execute(job, sourceCi);
            callback.finish(job, false, null);
            return;
        }

        // non-file children are queued one by one, files are queued together
        List<TransferJob> fileChildren = new ArrayList<TransferJob>(subjobs.size());
        for(int i = 0; i < subjobs.size(); i ++)
        {
            TransferJob child = subjobs.get(i);
            if (!child.sourceSite.isFile()) {
                // `subList(i, i+1)` is a one-element view, so each non-file child is queued on its
                // own.
                callback.dispatcher.enqueue(job, subjobs.subList(i, i+1), true);
            } else {
                fileChildren.add(child);
            }
        }

        if (fileChildren.size() > 0) {
            callback.dispatcher.enqueue(job, fileChildren, true);
        }

        // The parent is set to queuing and appended last, so `submitChildren` gets every child
        // followed by the parent.
        job.status = TransferJob.STATUS_QUEUING;
        subjobs.add(job);

        callback.submitChildren(job, subjobs.toArray());
    }


    @Override
    public void markFailed(TransferJob item)
    {
        FileObject ff = item.sourceSite;
        // Only a bucket on a Glacier site is marked failed; any other item is left unchanged.
        if (ff.isBucket()){
            ServerInfo site = (ServerInfo) ff.getSite();
            if (site.isGlacier()) {
                item.errorMessage = "Amazon Glacier site does not allow the rename operation";
                item.status = TransferJob.STATUS_FAIL;
            }
        }
    }

    @Override
    public boolean isFinished(TransferJob item) {
        return true;
    }

    @Override
    public void complete(TransferJob item, TaskCallback callback)
    {
        callback.finish(item, false, null);
    }
}
