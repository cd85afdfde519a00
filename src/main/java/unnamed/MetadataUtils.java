package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conversions between the metadata maps of jclouds' domain types.
 */
public final class MetadataUtils {

	private MetadataUtils() {
	}

	/**
	 * Copies string metadata (a Swift container's) into the object-valued map a jclouds Location
	 * carries, keeping the order of the entries.
	 */
	public static Map<String, Object> toUserMetadata(Map<String, String> metadata) {
		// A LinkedHashMap keeps the source order. A null map gives an empty map, not null.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (metadata != null) {
			result.putAll(metadata);
		}
		return result;
	}
}
