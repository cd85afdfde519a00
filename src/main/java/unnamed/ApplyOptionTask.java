/*
 * Applies an option to every selected remote entry, passing each entry's path and that entry's own
 * group to the site-command object operations. The session is opened on the current directory
 * rather than on the entries, and only for the two site-command FTP/FTPS protocols. One session
 * lock covers the whole batch and is released in finally.
 */
package unnamed;

import java.io.IOException;

final class ApplyOptionTask implements Runnable
{
    private RemoteFileModel owner;

    ApplyOptionTask(RemoteFileModel owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        int[] selectedRows = this.owner.host.table.getSelectedRows();
        FtpFile dir = (FtpFile) this.owner.host.currentDir;
        if (selectedRows.length > 0 && dir != null) {
            FtpSite site = (FtpSite) dir.getSite();
            if (site.protocol == FtpSite.FTP_SITE_COMMANDS || site.protocol == FtpSite.FTPS_SITE_COMMANDS) {
                FtpSession connection;
                if ((connection = this.owner.lockNewSession(dir, this.owner.host)) != null) {
                    this.owner.host.setCursor(SiteRegistry.hourglassCursor);
                    int i = 0;
                    try {
                        // Rows are handled in selection order; the first FtpException or
                        // IOException leaves the loop, so later rows are not processed and only
                        // that one error is logged.
                        for (; i < selectedRows.length; i++) {
                            int row = selectedRows[i];
                            FtpFile valueAt;
                            // Column 0 of each row holds the FtpFile; the group sent is the one
                            // that entry itself reports, not a value shared across rows.
                            String group = (valueAt = (FtpFile) this.owner.host.table.getValueAt(
                                    row,
                                    0)).getGroup();
                            ((ObjectOps) connection.commands).applyOption(valueAt.getPath(), group);
                        }
                    } catch (FtpException ex) {
                        if (connection.logger != null)
                            connection.logger.logError(ex.getMessage());
                    } catch (IOException e) {
                        if (connection.logger != null)
                            connection.logger.logError(e.getMessage());
                    } finally {
                        this.owner.unlockSession();
                        this.owner.host.setCursor(SiteRegistry.normalCursor);
                    }

                }
            }
        }
    }
}
