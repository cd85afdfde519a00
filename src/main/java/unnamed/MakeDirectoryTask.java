/*
 * Creates one remote directory over a session locked on its parent, with an ACL chosen by site
 * type and an optional name from the given options. On success the new entry joins the cached
 * listing of its parent, when that listing is cached, and becomes the host's selected node; the
 * directory view then reloads. On failure an error is logged.
 */
package unnamed;

final class MakeDirectoryTask implements Runnable
{
    private FtpFile target;
    private TransferOptions attrs;
    private RemoteFileModel owner;

    MakeDirectoryTask(
            RemoteFileModel owner, FtpFile target, TransferOptions attrs)
    {
        this.owner = owner;
        this.target = target;
        this.attrs = attrs;
    }

    public final void run()
    {
        this.owner.host.setCursor(SiteRegistry.hourglassCursor);
        int created = 0;
        FtpSession connection = this.owner.lockNewSession(
                (FtpFile) this.target.getParentFile(),
                this.owner.host);
        try {
            if (this.owner.host.currentDir != null) {
                String s = this.owner.host.currentDir.getPath();
                // The session is moved to the shown directory and refreshed only when its current
                // path differs.
                if (!s.equals(connection.currentPath)) {
                    connection.setDirectory(this.owner.host.currentDir.getPath());
                    connection.refresh();
                }
            }

            FtpSite site = (FtpSite) this.target.getSite();
            AccessControl acl = null;
            // Site type 4 takes the site's configured ACL and type 2 asks the server for the
            // parent's ACL; any other type creates the directory with a null ACL.
            if (site.type == 4)
                acl =
                        site.getAccessControl();
            else {
                if (site.type == 2) {
                    acl = connection.getAccessControl(this.target.getParentFile());
                }
            }

            // Only the name is copied from attrs; no other field of the given options is used.
            TransferOptions options = new TransferOptions();
            if (this.attrs != null) {
                options.name = this.attrs.name;
            }

            options.acl = acl;
            if (connection.makeDirectory(this.target, options)) {
                this.owner.host.table.clearSelection();
                FtpFile dir = this.target;
                FileEntry parent = dir.getParentFile();
                CachedFolder folder;
                if ((folder = ListingCache.getInstance().lookup(parent)) != null) {
                    folder.attach(dir);
                    this.owner.host.selectedNode = dir;
                }
                created = 1;
            } else {
                if (connection.logger != null) {
                    connection.logger.logError("Failed to create the directory");
                }
            }

            if (created != 0) {
                // The session is released before reload so that the new load thread can lock the
                // owner's single slot.
                this.owner.unlockSession();
                this.owner.reload(false);
            }
        } catch (Exception e) {
            if (connection.logger != null) {
                connection.logger.logError(e.getMessage());
            }
        } finally {
            this.owner.host.setCursor(SiteRegistry.normalCursor);
            this.owner.unlockSession();
            this.owner.host.table.requestFocus();
        }
    }
}
