/*
 * Carries the state of a Glacier retrieval download (job status, creation and last-check dates,
 * retrieval tier and an ignore-retrieval flag) and round-trips it through an option string.
 * toOptionsString appends each value as key=value after the superclass's options, and applyOptions
 * reads the same keys back from a parsed map after the superclass has applied its own.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

/**
 * The download of a Glacier archive or inventory (extension type 14), through the retrieval job
 * whose id the job carries.
 */
public class GlacierDownloadJob extends ArchiveTransferJob {
    public short tier = GLACIER_RETRIEVE_TIER_STANDARD;
    public Date jobDate = null;
    public boolean ignoreRetrieval = false;

    public GlacierDownloadJob() {
        this.extensionType = EXTENSION_GLACIER_DOWNLOAD;
    }

    /**
     * Gives the display name of a status code; any code outside the five handled cases gives
     * "Unknown".
     */
    public static String statusName(short status) {
        switch (status) {
        case GLACIER_STATUS_NOT_STARTED:
            return "NotStarted";
        case GLACIER_STATUS_INPROGRESS:
            return "InProgress";
        case GLACIER_STATUS_SUCCEEDED:
            return "Succeeded";
        case GLACIER_STATUS_FAILED:
            return "Failed";
        case GLACIER_STATUS_POOLING:
            return "Polling";
        default:
            return "Unknown";
        }
    }

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        // Each key is applied only when present, so an absent key leaves the value from the
        // constructor or an earlier call untouched.
        if (optMap.containsKey(OPTION_GLACIER_JOB_STATUS_CODE)) {
            this.jobStatus = OptionParser.parseShort((String) optMap.get(OPTION_GLACIER_JOB_STATUS_CODE), GLACIER_STATUS_NOT_STARTED);
        }
        if (optMap.containsKey(OPTION_GLACIER_JOB_CREATION_DATE)) {
            // Dates travel as epoch milliseconds, the form toOptionsString writes with getTime().
            this.jobDate = new Date(OptionParser.parseLong((String) optMap.get(OPTION_GLACIER_JOB_CREATION_DATE), 0L));
        }
        if (optMap.containsKey(OPTION_GLACIER_LAST_CHECK_DATE)) {
            this.lastCheckDate = new Date(OptionParser.parseLong((String) optMap.get(OPTION_GLACIER_LAST_CHECK_DATE), 0L));
        }
        if (optMap.containsKey(OPTION_GLACIER_RETRIEVAL_TIER)) {
            this.tier = OptionParser.parseShort((String) optMap.get(OPTION_GLACIER_RETRIEVAL_TIER), GLACIER_RETRIEVE_TIER_STANDARD);
        }
        if (optMap.containsKey(OPTION_GLACIER_INVENTORY_RETRIEVAL)) {
            this.ignoreRetrieval = OptionParser.parseBoolean((String) optMap.get(OPTION_GLACIER_INVENTORY_RETRIEVAL), false);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        // The status is always written, with a leading comma only when the superclass produced
        // text: an empty superclass string gives just the status pair.
        s += (s.length() > 0 ? "," : "") + OPTION_GLACIER_JOB_STATUS_CODE + "=" + jobStatus;
        if (jobDate != null) {
            s += "," + OPTION_GLACIER_JOB_CREATION_DATE + "=" + jobDate.getTime();
        }
        if (lastCheckDate != null) {
            s += "," + OPTION_GLACIER_LAST_CHECK_DATE + "=" + lastCheckDate.getTime();
        }
        s += "," + OPTION_GLACIER_RETRIEVAL_TIER + "=" + tier;
        // Only a true flag is written, as "T", so a false flag is carried by the key's absence.
        if (ignoreRetrieval) {
            s += "," + OPTION_GLACIER_INVENTORY_RETRIEVAL + "=T";
        }
        return s;
    }
}
