package unnamed;

import java.util.HashMap;

/**
 * One part of a multipart upload (extension type 12); its task links it to the parent job.
 */
public class MultipartChildJob extends TransferJob {
    /**
     * -1 means no index was read. It is still written back as -1.
     */
    public int partIndex = -1;

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        if (optMap.containsKey(OPTION_MULTI_UPLOAD_PART_INDEX)) {
            this.partIndex = OptionParser.parseInt((String) optMap.get(OPTION_MULTI_UPLOAD_PART_INDEX), -1);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        return s + (s.length() > 0 ? "," : "") + OPTION_MULTI_UPLOAD_PART_INDEX + "=" + partIndex;
    }
}
