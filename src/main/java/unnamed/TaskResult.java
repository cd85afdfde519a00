package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a finished job reports back: the metadata the target returned for it, if any.
 */
public final class TaskResult {
    /**
     * LinkedHashMap keeps the metadata in the order it was put.
     */
    public final Map<String, String> metadata = new LinkedHashMap<String, String>();
}
