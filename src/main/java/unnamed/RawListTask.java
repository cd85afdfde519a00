/*
 * Fetches the raw server listing of one remote directory. It writes the listing, under a header
 * naming the directory, to the debug log and as a warning to the session's log pane. Errors go to
 * the log pane, and finally restores the cursor and releases the session.
 */
package unnamed;

final class RawListTask implements Runnable
{
    private FtpFile target;
    private RemoteFileModel owner;

    RawListTask(RemoteFileModel owner, FtpFile target)
    {
        this.owner = owner;
        this.target = target;
    }

    public final void run()
    {
        this.owner.host.setCursor(SiteRegistry.hourglassCursor);
        FtpSession connection;
        if ((connection = this.owner.lockNewSession(this.target, this.owner.host)) == null) {
            this.owner.host.setCursor(SiteRegistry.normalCursor);
            return;
        }
        try {
            String path = this.target.getPath();
            String listing;
            // When the session already sits in the target directory, null is passed instead of the
            // path.
            if (!path.equals(connection.currentPath))
                listing = connection.rawList(this.target.getPath());
            else
                listing = connection.rawList(null);
            String out = new StringBuilder(
                    "Raw Directory Content for \"").append(this.target.toString()).append("\"").append(
                    System.getProperty("line.separator")).append(listing).toString();
            RemoteFileModel.log.info(out);
            if (connection.logger != null) {
                connection.logger.logWarning(out);
            }
        } catch (Exception e) {
            if (connection.logger != null) {
                connection.logger.logError(e.getMessage());
            }
        } finally {
            this.owner.host.setCursor(SiteRegistry.normalCursor);
            this.owner.unlockSession();
        }
    }
}
