/*
 * Carries a multipart upload's file length and part size through the options string. applyOptions
 * reads each value only when present, and toOptionsString always writes both after the
 * superclass's options.
 */
package unnamed;

import java.util.HashMap;

/**
 * A multipart upload (extension type 13): the file length and part size its part jobs are cut by.
 */
public class MultipartParentJob extends TransferJob {
    public long fileLength = 0;
    public long partSize = 0;

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        if (optMap.containsKey(OPTION_MULTI_UPLOAD_FILE_LENGTH)) {
            this.fileLength = OptionParser.parseLong((String) optMap.get(OPTION_MULTI_UPLOAD_FILE_LENGTH), 0L);
        }
        if (optMap.containsKey(OPTION_MULTI_UPLOAD_PART_SIZE)) {
            this.partSize = OptionParser.parseLong((String) optMap.get(OPTION_MULTI_UPLOAD_PART_SIZE), 0L);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        // A comma goes first only when the superclass wrote options, and the part size always
        // follows after a comma; zeros are written too.
        s += (s.length() > 0 ? "," : "") + OPTION_MULTI_UPLOAD_FILE_LENGTH + "=" + fileLength;
        s += "," + OPTION_MULTI_UPLOAD_PART_SIZE + "=" + partSize;
        return s;
    }
}
