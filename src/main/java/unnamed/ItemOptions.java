package unnamed;

/**
 * The options of a synchronization item, written back under the keys ItemSettings reads them by.
 */
public final class ItemOptions {
    public boolean includeSubDir = false;
    public boolean followSymLinks = false;
    public boolean caseSensitive = false;
    public int mode = 0;
    public boolean deleteUnnecessary = false;
    public boolean ignoreDate = false;
    public boolean compareContent = false;
    public boolean overwriteWhenMirror = false;
    public String includeMask = null;
    public String excludeMask = null;
    public boolean filterLastModified = false;
    public int lastModifiedIntervalCount = 1;
    public int lastModifiedIntervalType = 0;
    public boolean useFxp = false;

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIncludeMask(String mask) {
        this.includeMask = mask;
    }

    public void setExcludeMask(String mask) {
        this.excludeMask = mask;
    }

    public String toOptionsString() {
        String s = "isd=" + flag(includeSubDir) + ",fsl=" + flag(followSymLinks) + ",ics=" + flag(caseSensitive)
                + ",md=" + mode + ",du=" + flag(deleteUnnecessary) + ",id=" + flag(ignoreDate)
                + ",cc=" + flag(compareContent) + ",owm=" + flag(overwriteWhenMirror) + ",ifl=" + flag(filterLastModified)
                + ",lic=" + lastModifiedIntervalCount + ",lit=" + lastModifiedIntervalType;
        if (includeMask != null) {
            s += ",im=" + OptionParser.escape(includeMask);
        }
        if (excludeMask != null) {
            s += ",em=" + OptionParser.escape(excludeMask);
        }
        if (useFxp) {
            s += ",lfxp=T";
        }
        return s;
    }

    private static String flag(boolean b) {
        return b ? "T" : "F";
    }
}
