package unnamed;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The site commands of protocol 6 and 7 sites, sent as SITE EXEC and SITE CHGRP on the FTP control
 * connection of the session's client.
 */
final class ObjectOps
{
    private final FTPClient client;

    ObjectOps(FTPClient client)
    {
        this.client = client;
    }

    /** Runs the file at path on the server with the server's default timeout and signal. */
    void invokeAction(String path) throws FtpException, IOException
    {
        site("EXEC " + path);
    }

    /** Sets the group of the file at path. */
    void applyOption(String path, String group) throws FtpException, IOException
    {
        site("CHGRP " + group + " " + path);
    }

    /** Runs the file at path; the arguments are "-t<seconds>", "-s<signal>" and "-o<file>" or null. */
    void runCommand(String path, String timeoutArg, String signalArg, String outputArg)
            throws FtpException, IOException
    {
        // The order is timeout, then signal, then the optional output file, and the path always
        // comes last.
        site("EXEC " + timeoutArg + " " + signalArg + (outputArg != null ? " " + outputArg : "") + " " + path);
    }

    private void site(String arguments) throws FtpException, IOException
    {
        // sendSiteCommand returns false on a reply other than a positive completion. The server's
        // reply text becomes the exception message.
        if (!this.client.sendSiteCommand(arguments))
            throw new FtpException(this.client.getReplyString().trim());
    }
}
