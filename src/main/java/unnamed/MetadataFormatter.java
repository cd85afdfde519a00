package unnamed;

import java.util.Map;

/**
 * The metadata column of the transfer log: the result's metadata as key=value pairs joined by
 * TransferJob.INNER_DELIM.
 */
public final class MetadataFormatter {

    public static String format(TransferJob job, TaskResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : result.metadata.entrySet()) {
            if (sb.length() > 0) {
                sb.append(TransferJob.INNER_DELIM);
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
