package unnamed;

import java.io.IOException;
import java.util.Map;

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

    public void copy(FileObject file, TransferState state) throws ListingException, IOException {
        throw new UnsupportedOperationException("Changing an object's metadata comes with the S3 and Cloud Files sessions");
    }
}
