package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.jclouds.blobstore.domain.Blob;

/**
 * One blob of a blob store, as BaseBlobStore.getBlob answers for a blob path.
 */
public class BlobEntry {

	private final Blob blob;

	public BlobEntry(Blob blob) {
		this.blob = blob;
	}

	/**
	 * The blob's content, read from the store as it is taken.
	 */
	public InputStream openStream() throws IOException {
		// The caller closes the stream.
		return blob.getPayload().openStream();
	}
}
