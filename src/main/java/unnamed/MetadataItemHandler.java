/*
 * Handles metadata-copy jobs. dispatch splits a job into one MetadataTransferJob per listed file,
 * each inheriting the parent's params, metadata, recursion flag and overwrite policy. execute
 * copies the metadata onto a single file over a given connection. Retries are never allowed and
 * batching is always supported.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MetadataItemHandler implements QueueItemHandler {

    @Override
    public final void markFailed(final TransferJob item) {
        // Only a job of the wrong type is marked failed here; for a MetadataTransferJob this
        // method changes nothing.
        if (!(item instanceof MetadataTransferJob)) {
            item.errorMessage = "The queue item is not a metadata item";
            // status code 4: failed
            item.status = TransferJob.STATUS_FAIL;
        }
    }

    @Override
    public final boolean canRetry(final TransferJob item) {
        return false;
    }

    @Override
    public final boolean supportsBatch() {
        return true;
    }

    @Override
    public final boolean isFinished(final TransferJob item) {
        // Finished means the recursive flag is set; a job of another type fails this cast with
        // ClassCastException.
        final MetadataTransferJob metadataItem = (MetadataTransferJob) item;
        return metadataItem.recursive;
    }

    @Override
    public final void execute(final TransferJob item, final ConnectionInfo connection) throws ListingException, IOException {
        final MetadataTransferJob metadataItem = (MetadataTransferJob) item;
        final MetadataCollector collector = new MetadataCollector();
        final MetadataCopier copier = new MetadataCopier(metadataItem.metadata, metadataItem.params, collector, true, false);
        // The copier gets the caller's connection through this state, which is built with a null
        // argument.
        final TransferState state = new TransferState(null);
        state.connection = connection;
        copier.copy(metadataItem.file, state);
    }

    @Override
    public final void dispatch(final TransferJob item, final ConnectionInfo source, final ConnectionInfo target, final FileObject[] objectList, final TaskCallback callback) throws ListingException, IOException {
        final MetadataTransferJob parent = (MetadataTransferJob) item;
        final List<MetadataTransferJob> nestedItems = new ArrayList<>(objectList.length);
        final FolderHandle sourceHost = item.sourceHost;
        final FolderHandle targetHost = item.targetHost;
        for (int i = 0; i < objectList.length; i++) {
            final MetadataTransferJob metadataItem = new MetadataTransferJob();
            metadataItem.file = objectList[i];
            metadataItem.sourceHost = sourceHost;
            // The parent's current params and metadata entries are copied into each child's maps.
            metadataItem.params.putAll(parent.params);
            metadataItem.metadata.putAll(parent.metadata);
            metadataItem.recursive = parent.recursive;
            metadataItem.overwritePolicy = parent.overwritePolicy;
            nestedItems.add(metadataItem);
        }
        // The callback receives the parent and all children at once; an empty listing passes an
        // empty array.
        callback.complete(item, nestedItems.toArray());
    }

    @Override
    public final void complete(final TransferJob item, final TaskCallback callback) {
        // Completion reports false with a null value for every job.
        callback.complete(item, false, null);
    }

}
