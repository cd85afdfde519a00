package unnamed;

/**
 * A batch of entries to queue from one folder into another. locked keeps a restore's copies under
 * the site's local root; recursive asks a restore's download to go site-to-site.
 */
public final class ArchiveRequest {
    public boolean locked = false;
    private boolean recursive = false;
    private FileEntry source = null;
    private FileEntry target = null;

    /**
     * Takes the batch's side from its first entry and the folder it goes into.
     */
    public void prepare(FileEntry first, FileEntry target) {
        // The source side is the first entry's parent folder, not the entry itself.
        setRange(first.getParent(), target);
    }

    public void setRange(FileEntry from, FileEntry to) {
        this.source = from;
        this.target = to;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /**
     * Whether source and target are on the same side (local, or the same site), where an entry
     * could be copied onto or into itself.
     */
    public boolean isSameSide() {
        // A request that was never prepared never counts as the same side.
        if (source == null || target == null) {
            return false;
        }
        if (source.getSite() == null || target.getSite() == null) {
            // A null site means local: both null is the same side, one null is not.
            return source.getSite() == target.getSite();
        }
        // Sites are compared by key, not by object identity.
        return source.getSite().getKey().equals(target.getSite().getKey());
    }
}
