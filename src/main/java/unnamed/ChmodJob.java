/*
 * A TransferJob that also carries a permission and a recursive flag. It reads them from the
 * options map and writes them back into the options string in a form applyOptions reads again.
 */
package unnamed;

import java.util.HashMap;

/**
 * A CHMOD job (extension type 7): the permission to set and whether it goes into subfolders.
 */
public class ChmodJob extends TransferJob {
    public String permission = null;
    public boolean recursive = false;

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        // Only keys that are present overwrite a field, so missing keys keep the defaults.
        if (optMap.containsKey(OPTION_CHMOD_PERMISSION)) {
            this.permission = OptionParser.parseString((String) optMap.get(OPTION_CHMOD_PERMISSION), null);
        }
        if (optMap.containsKey(OPTION_RECURSIVE)) {
            this.recursive = OptionParser.parseBoolean((String) optMap.get(OPTION_RECURSIVE), false);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        if (permission != null) {
            // A comma is added only after earlier text. With nothing from super, permission "755"
            // and recursive on, the result is the permission key with 755, then the recursive key
            // with T.
            s += (s.length() > 0 ? "," : "") + OPTION_CHMOD_PERMISSION + "=" + OptionParser.escape(permission);
        }
        if (recursive) {
            // When recursive is false nothing is written, and applyOptions then keeps its default
            // of false.
            s += (s.length() > 0 ? "," : "") + OPTION_RECURSIVE + "=T";
        }
        return s;
    }
}
