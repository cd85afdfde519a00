/*
 * Carries a metadata job's options to and from the options string. applyOptions reads two parallel
 * lists, one of keys and one of values, into metadata and then into params, and reads the
 * recursive flag. toOptionsString writes the same pairs back after the superclass's options. Each
 * map goes out as one option of joined keys and one of joined values, so the i-th key pairs with
 * the i-th value when read back.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A change of metadata (extension type 9) on one object, or on each object of a folder when recursive
 * is set: the metadata to set and the request parameters that go with it.
 */
public class MetadataTransferJob extends TransferJob {
    public FileObject file = null;
    public boolean recursive = false;
    /**
     * Insertion-ordered, so writeMap's two joins come out in matching order; params relies on the
     * same ordering.
     */
    public Map<String, String> metadata = new LinkedHashMap<String, String>();
    public Map<String, String> params = new LinkedHashMap<String, String>();

    public MetadataTransferJob() {
        this.extensionType = EXTENSION_METADATA;
    }

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        readMap(optMap, OPTION_METADATA_KEY, OPTION_METADATA_VALUE, metadata);
        // The request parameters are kept under the second key/value pair of options.
        readMap(optMap, OPTION_METADATA_REMOVE_KEY, OPTION_METADATA_REMOVE_VALUE, params);
        if (optMap.containsKey(OPTION_RECURSIVE)) {
            // Read only when the option is present, so a job without it keeps false; false is also
            // the default handed to parseBoolean.
            this.recursive = OptionParser.parseBoolean((String) optMap.get(OPTION_RECURSIVE), false);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        s += writeMap(OPTION_METADATA_KEY, OPTION_METADATA_VALUE, metadata);
        s += writeMap(OPTION_METADATA_REMOVE_KEY, OPTION_METADATA_REMOVE_VALUE, params);
        if (recursive) {
            s += "," + OPTION_RECURSIVE + "=T";
        }
        // When the superclass wrote nothing, the first appended option starts with a comma; it is
        // dropped here, e.g. ",OPTION_RECURSIVE=T" becomes "OPTION_RECURSIVE=T".
        return s.startsWith(",") ? s.substring(1) : s;
    }

    private static void readMap(HashMap optMap, String keyOption, String valueOption, Map<String, String> into) {
        if (!optMap.containsKey(keyOption)) {
            return;
        }
        // The -1 limit keeps trailing empty pieces, so an empty last key or value still holds its
        // place and the two arrays stay aligned by index.
        String[] keys = ((String) optMap.get(keyOption)).split(INNER_DELIM, -1);
        String values = OptionParser.parseString((String) optMap.get(valueOption), "");
        String[] vals = values.split(INNER_DELIM, -1);
        for (int i = 0; i < keys.length; i++) {
            // A key with no value at its index gets "". When the value option is absent, values is
            // "" and every key maps to "". A key that appears twice keeps its later value at the
            // position of its first.
            into.put(keys[i], i < vals.length ? vals[i] : "");
        }
    }

    private static String writeMap(String keyOption, String valueOption, Map<String, String> map) {
        if (map.isEmpty()) {
            return "";
        }
        // Both joins walk the same map in its iteration order, so keys and values line up; escape
        // quotes each joined list so commas inside it survive the options string.
        return "," + keyOption + "=" + OptionParser.escape(String.join(INNER_DELIM, map.keySet()))
                + "," + valueOption + "=" + OptionParser.escape(String.join(INNER_DELIM, map.values()));
    }
}
