/*
 * Runs the site's invoke action on the first selected remote entry, as a Runnable for a worker
 * thread. It reads the lowest selected table row and takes the FtpFile in column 0. It proceeds
 * only for the two site-command FTP/FTPS protocols. It borrows the owner's single session slot
 * through lockNewSession and shows a wait cursor; finally always releases the slot and restores
 * the cursor.
 */
package unnamed;

import java.io.IOException;

final class ActionTask implements Runnable
{
    private RemoteFileModel owner;

    ActionTask(RemoteFileModel owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        int selectedRow;
        FtpFile valueAt;
        // getSelectedRow returns -1 when nothing is selected, so an empty selection ends the run
        // here without touching the session.
        if ((selectedRow = this.owner.host.table.getSelectedRow()) >= 0 &&
                (valueAt = (FtpFile) this.owner.host.table.getValueAt(selectedRow, 0)) != null) {
            FtpSite site = (FtpSite) valueAt.getSite();
            if (site.protocol == FtpSite.FTP_SITE_COMMANDS || site.protocol == FtpSite.FTPS_SITE_COMMANDS) {
                FtpSession connection;
                // A null result means another operation holds the owner's session; the action is
                // then skipped without any message.
                if ((connection = this.owner.lockNewSession(valueAt, this.owner.host)) != null) {
                    this.owner.host.setCursor(SiteRegistry.hourglassCursor);
                    try {
                        ((ObjectOps) connection.commands).invokeAction(valueAt.getPath());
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
