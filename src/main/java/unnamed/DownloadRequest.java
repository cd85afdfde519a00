package unnamed;

/**
 * How a restored entry is downloaded: whether its retrieval is skipped (an inventory), and whether
 * it goes site-to-site.
 */
public final class DownloadRequest {
    public boolean ignoreRetrieval = false;
    private boolean useFxp = false;

    public void setUseFxp(boolean useFxp) {
        this.useFxp = useFxp;
    }
}
