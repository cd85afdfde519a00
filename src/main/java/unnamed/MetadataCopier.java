package unnamed;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;

/**
 * Puts metadata, with its request parameters, onto objects.
 */
public final class MetadataCopier {
    private final Map<String, String> metadata;
    private final Map<String, String> params;
    private final MetadataCollector collector;

    public MetadataCopier(Map<String, String> metadata, Map<String, String> params, MetadataCollector collector,
            boolean first, boolean second) {
        this.metadata = metadata;
        this.params = params;
        this.collector = collector;
    }

    /**
     * Sets the metadata, with the request parameters as further headers, on the object (a folder's
     * marker object for a folder) through the state's connection.
     */
    public void copy(FileObject file, TransferState state) throws ListingException, IOException {
        ConnectionInfo connection = state.connection;
        if (connection.provider == null) {
            connection.connect();
        }
        if (!(connection.provider instanceof GlacierStorage) && !(connection.provider instanceof BaseBlobStore)) {
            throw new UnsupportedOperationException("Changing an object's metadata is not available on this site");
        }
        Map<String, String> headers = new LinkedHashMap<String, String>(params);
        headers.putAll(metadata);
        String path = file.getPath();
        String target = !file.isFile() && !path.endsWith("/") ? path + "/" : path;
        if (connection.provider instanceof GlacierStorage) {
            ((GlacierStorage) connection.provider).updateMetadata(target, headers);
        } else if (S3Paths.getKeyPath(target) == null) {
            // a Cloud Files container; below it an object, or a folder's marker object
            ((BaseBlobStore) connection.provider).updateContainerMetadata(target, new StorageMetadataImpl(StorageType.CONTAINER,
                    null, null, null, null, null, null, null, headers));
        } else {
            ((BaseBlobStore) connection.provider).updateObjectMetadata(target, new StorageMetadataImpl(StorageType.BLOB,
                    null, null, null, null, null, null, null, headers));
        }
        if (connection.listener != null) {
            connection.listener.logSuccess("Metadata of " + path + " set: " + metadata);
        }
    }
}
