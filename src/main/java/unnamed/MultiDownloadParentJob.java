/*
 * Carries a ranged download's part size and file length through the options string. applyOptions
 * reads each value only when present, and toOptionsString always writes both after the
 * superclass's options.
 */
package unnamed;

import java.util.HashMap;

/**
 * A download cut into ranged parts (extension type 17): the part size and the file length.
 */
public class MultiDownloadParentJob extends TransferJob {
    public long partSize = 0;
    public long fileLength = 0;

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        if (optMap.containsKey(OPTION_MULTI_DOWNLOAD_PART_SIZE)) {
            this.partSize = OptionParser.parseLong((String) optMap.get(OPTION_MULTI_DOWNLOAD_PART_SIZE), 0L);
        }
        if (optMap.containsKey(OPTION_MULTI_DOWNLOAD_FILE_LENGTH)) {
            this.fileLength = OptionParser.parseLong((String) optMap.get(OPTION_MULTI_DOWNLOAD_FILE_LENGTH), 0L);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        // A comma goes before the part size only if the superclass wrote something, and the file
        // length always follows after a comma; both are written even when 0.
        s += (s.length() > 0 ? "," : "") + OPTION_MULTI_DOWNLOAD_PART_SIZE + "=" + partSize;
        s += "," + OPTION_MULTI_DOWNLOAD_FILE_LENGTH + "=" + fileLength;
        return s;
    }
}
