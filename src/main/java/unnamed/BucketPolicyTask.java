/*
 * Fetches the policy text for one bucket over a freshly locked session and shows it in a
 * BucketPolicyDialog tied to the target entry and the owner's host. A failure to lock is logged to
 * the general log pane and the debug log. A failure to fetch is shown as a warning dialog, and no
 * policy dialog opens.
 */
package unnamed;

import javax.swing.JOptionPane;

final class BucketPolicyTask implements Runnable
{
    private FtpFile target;
    private String bucket;
    private RemoteFileModel owner;

    BucketPolicyTask(RemoteFileModel owner, FtpFile target, String bucket)
    {
        this.owner = owner;
        this.target = target;
        this.bucket = bucket;
    }

    public final void run()
    {
        FtpSession connection;
        // lockNewSession returns null while another operation holds the owner's single session.
        if ((connection = this.owner.lockNewSession(this.target, this.owner.host)) == null) {
            String s = "Failed to get a session connection to retrieve bucket policy";
            SiteRegistry.instance().logFor((FolderHandle) null).logError(s);
            RemoteFileModel.log.warn(s);
            this.owner.host.setCursor(SiteRegistry.normalCursor);
        } else {
            String policy;
            try {
                this.owner.host.setCursor(SiteRegistry.hourglassCursor);
                policy = connection.getBucketPolicy(this.bucket);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        SiteRegistry.instance().mainFrame,
                        e.getMessage(),
                        MessageTranslator.translate("Error"),
                        JOptionPane.WARNING_MESSAGE);
                // Returning here still runs the finally block, so the session is released and the
                // cursor reset on the error path too.
                return;
            } finally {
                this.owner.unlockSession();
                this.owner.host.setCursor(SiteRegistry.normalCursor);
            }

            (new BucketPolicyDialog(
                    SiteRegistry.instance().mainFrame,
                    this.bucket,
                    policy,
                    this.target,
                    this.owner.host)
            ).setVisible(true);
        }
    }
}
