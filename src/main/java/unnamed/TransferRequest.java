package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * An entry of a panel to queue, with its options and metadata.
 */
public class TransferRequest {

	public FileEntry file = null;
	public SessionTask host = null;
	/**
	 * enqueue copies both maps into the item with putAll.
	 */
	public final Map params = new HashMap();
	public final Map meta = new HashMap();
	public boolean recursive = false;
}
