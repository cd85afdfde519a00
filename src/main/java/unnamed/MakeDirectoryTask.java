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

    /**
     * Creates the target directory with access control from the site (type 4) or its parent on the
     * server (type 2), then adds it to the cached parent and reloads.
     */
    public final void run()
    {
        this.owner.host.setCursor(SiteRegistry.hourglassCursor);
        int created = 0;
        FtpSession connection = this.owner.lockNewSession(
                (FtpFile) this.target.getParentFile(),
                this.owner.host);
        try {
            SessionTask task;
            if ((task = this.owner.host).currentDir != null) {
                SessionTask task2;
                String s = (task2 = this.owner.host).currentDir.getPath();
                FtpSession connection2 = connection;
                // Moves the session to the view's directory first so the new directory is made
                // relative to what is shown.
                if (!s.equals(connection.currentPath)) {
                    SessionTask task3;
                    connection.setDirectory((task3 = this.owner.host).currentDir.getPath());
                    connection.refresh();
                }
            }

            FtpSite site = (FtpSite) this.target.getSite();
            AccessControl acl = null;
            FtpSite site2 = site;
            if (site.type == 4)
                acl =
                        site.getAccessControl();
            else {
                FtpSite site3 = site;
                if (site.type == 2) {
                    acl = connection.getAccessControl(this.target.getParentFile());
                }
            }

            new TransferOptions();
            TransferOptions options = new TransferOptions();
            if (this.attrs != null) {
                TransferOptions source;
                String name = (source = this.attrs).name;
                TransferOptions optionsAlias = options;
                options.name = name;
            }

            AccessControl aclCopy = acl;
            TransferOptions optionsCopy = options;
            options.acl = aclCopy;
            if (connection.makeDirectory(this.target, options)) {
                this.owner.host.table.clearSelection();
                RemoteFileModel model = this.owner;
                FtpFile newDir = this.target;
                int selectFlag = 1;
                FtpFile dir = newDir;
                RemoteFileModel model2 = model;
                FileEntry parent = dir.getParentFile();
                CachedFolder folder;
                if ((folder = ListingCache.instance().lookup(parent)) != null) {
                    folder.attach(dir);
                    SessionTask view = model2.host;
                    FtpFile selected = dir;
                    SessionTask view2 = view;
                    view.selectedNode = selected;
                }
                created = 1;
            } else {
                FtpSession connection2 = connection;
                if (connection.logger != null) {
                    connection.logger.logError("Failed to create the directory");
                }
            }

            if (created != 0) {
                // Released before reload because the load thread needs the session; the finally
                // unlock then only logs.
                this.owner.unlockSession();
                this.owner.reload(false);
            }
        } catch (Exception e) {
            FtpSession connection2 = connection;
            if (connection.logger != null) {
                FtpSession connection3 = connection;
                connection.logger.logError(e.getMessage());
            }
        } finally {
            this.owner.host.setCursor(SiteRegistry.normalCursor);
            this.owner.unlockSession();
            this.owner.host.table.requestFocus();
        }
    }
}
