package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The archives of each vault from its last inventory, by key, per site and account.
 */
public final class ObjectCache {

	/**
	 * Created on first getInstance, under the class lock.
	 */
	private static ObjectCache instance = null;

	private final Map<String, Map<String, StorageObject>> vaults = new HashMap<String, Map<String, StorageObject>>();

	public static synchronized ObjectCache getInstance() {
		if (instance == null)
			instance = new ObjectCache();
		return instance;
	}

	private static String vaultKey(ServerInfo site, String accountId, String vaultName) {
		// The site id and account are part of the key, so a vault name on another site or account
		// gets its own entry.
		return site.getId() + "|" + accountId + "|" + vaultName;
	}

	/**
	 * Replaces the archives kept for the vault with those of a new inventory.
	 */
	public synchronized void put(ServerInfo site, String accountId, String vaultName, List<StorageObject> archives) {
		Map<String, StorageObject> byKey = new HashMap<String, StorageObject>();
		// When two archives share a key, the later one in the list wins.
		for (StorageObject o : archives)
			byKey.put(o.key, o);
		// The whole map is replaced, so archives missing from the new inventory are no longer
		// found.
		vaults.put(vaultKey(site, accountId, vaultName), byKey);
	}

	/**
	 * The archive under key, or null when the vault's inventory is not here or does not hold it.
	 */
	public synchronized StorageObject lookup(ServerInfo site, String accountId, String vaultName, String key) {
		Map<String, StorageObject> byKey = vaults.get(vaultKey(site, accountId, vaultName));
		return byKey == null ? null : byKey.get(key);
	}
}
