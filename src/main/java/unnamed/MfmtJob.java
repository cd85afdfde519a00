package unnamed;

import java.util.HashMap;

/**
 * An MFMT job (extension type 11): the modification time to set, as the MFMT command takes it.
 */
public class MfmtJob extends TransferJob {
    public String time = null;

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        if (optMap.containsKey(OPTION_MFMT)) {
            // When the option is present but parseString yields null, time stays null and nothing
            // is written back.
            this.time = OptionParser.parseString((String) optMap.get(OPTION_MFMT), null);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        if (time != null) {
            // The comma goes in only when super wrote something. The value is quoted so a comma in
            // it survives.
            s += (s.length() > 0 ? "," : "") + OPTION_MFMT + "=" + OptionParser.escape(time);
        }
        return s;
    }
}
