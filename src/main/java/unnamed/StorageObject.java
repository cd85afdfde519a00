package unnamed;

import java.util.Date;

/**
 * An archive of a Glacier vault as its inventory lists it: its id, its description (the key it is
 * shown under), size and creation date.
 */
public final class StorageObject {

	public final String archiveId;
	public final String key;
	public final long size;
	public final Date creationDate;

	/**
	 * All fields are final and set only here.
	 */
	public StorageObject(String archiveId, String key, long size, Date creationDate) {
		this.archiveId = archiveId;
		this.key = key;
		this.size = size;
		this.creationDate = creationDate;
	}
}
