/*
 * Turns bucket access logging on or off over a session locked on the shown directory, then reports
 * the result in the session's log pane. Nothing happens without a host and current directory. A
 * busy session slot only produces a warning in the debug log.
 */
package unnamed;

import java.io.IOException;

final class SetLoggingTask implements Runnable
{
    private String bucket;
    private LoggingConfig logging;
    private boolean enabled;
    private RemoteFileModel owner;

    SetLoggingTask(
            RemoteFileModel owner, String bucket, LoggingConfig logging, boolean enabled)
    {
        this.owner = owner;
        this.bucket = bucket;
        this.logging = logging;
        this.enabled = enabled;
    }

    public final void run()
    {
        if (this.owner.host != null &&
                this.owner.host.currentDir != null) {
            owner.host.setCursor(SiteRegistry.hourglassCursor);
            FtpSession connection;
            if ((connection = owner.lockNewSession(
                    (FtpFile) owner.host.currentDir,
                    this.owner.host)) == null) {
                RemoteFileModel.log.warn(
                        "Failed to get session in set bucket logging status");
                owner.host.setCursor(SiteRegistry.normalCursor);
            } else {
                try {
                    connection.setBucketLogging(this.bucket, this.logging, this.enabled);
                    // Enabling bucket "b" into target bucket "logs" with prefix "p/" reports
                    // "Logging of bucket b into logs/p/"; disabling reports "Logging of bucket b
                    // turned off".
                    connection.logger.logSuccess("Logging of bucket " + this.bucket + (this.enabled ? " into "
                            + this.logging.targetBucket + "/" + this.logging.targetPrefix : " turned off"));
                } catch (FtpException ex) {
                    connection.logger.logError(ex.getMessage());
                } catch (IOException e) {
                    connection.logger.logError(e.getMessage());
                } finally {
                    owner.unlockSession();
                    owner.host.setCursor(SiteRegistry.normalCursor);
                }
            }
        }
    }
}
