package unnamed;

/**
 * One blob of a blob store, as BaseBlobStore.getBlob answers for a blob path.
 */
public class BlobEntry {
}
