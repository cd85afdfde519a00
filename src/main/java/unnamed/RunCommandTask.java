/*
 * Runs a command on each selected remote entry after asking for options in a RunCommandDialog for
 * the current directory. Only the two site-command FTP/FTPS protocols are handled. The session is
 * locked only after the dialog closes with OK, so it is not held while the user edits. The options
 * become "-t", "-s" and "-o" arguments, passed with each entry's path to the object operations.
 */
package unnamed;

import java.io.IOException;

final class RunCommandTask implements Runnable
{
    private RemoteFileModel owner;

    RunCommandTask(RemoteFileModel owner)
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
                RunCommandDialog dialog;
                (dialog = new RunCommandDialog(
                        SiteRegistry.instance().mainFrame,
                        dir)
                ).setVisible(true);
                FtpSession connection;
                if (dialog.ok && (connection = this.owner.lockNewSession(dir, this.owner.host)) != null) {
                    this.owner.host.setCursor(SiteRegistry.hourglassCursor);
                    StringBuilder builder = new StringBuilder("-t");
                    int timeout;
                    // A timeout of zero or less falls back to 120; for example, timeout 0 and
                    // signal 9 give "-t120" and "-s9".
                    if (dialog.timeout > 0) {
                        timeout = dialog.timeout;
                    } else
                        timeout = 120;
                    String timeoutArg = builder.append(timeout).toString();
                    String signalArg = new StringBuilder("-s").append(dialog.signal).toString();
                    // The output argument stays null when the dialog's output is null or empty, so
                    // no "-o" value is sent.
                    String outputArg = null;
                    if (dialog.output != null) {
                        if (!dialog.output.equals("")) {
                            outputArg = new StringBuilder("-o").append(dialog.output).toString();
                        }
                    }

                    try {
                        // One session serves every row; the first failure ends the loop, and later
                        // rows are not run.
                        for (int i = 0; i < selectedRows.length; i++) {
                            int row = selectedRows[i];
                            FtpFile valueAt = (FtpFile) this.owner.host.table.getValueAt(row, 0);
                            ((ObjectOps) connection.commands).runCommand(valueAt.getPath(), timeoutArg, signalArg, outputArg);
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
