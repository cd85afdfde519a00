// Stands in for the FTP/FTPS server the program talks to: Apache FtpServer on 127.0.0.1, one user,
// explicit TLS (AUTH TLS) when a keystore is given, and the SITE EXEC / SITE CHGRP commands of the
// protocol 6 and 7 sites.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpServerLauncher
{
    /** Groups given by SITE CHGRP that the host does not know, by the file's absolute path. */
    public static final Map<String, String> recordedGroups = new ConcurrentHashMap<String, String>();

    /** Usage: FtpServerLauncher home port user password [keystore keystorePassword] */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 4 && args.length != 6) {
            System.err.println("usage: FtpServerLauncher home port user password [keystore keystorePassword]");
            System.exit(2);
        }
        FtpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3],
                args.length == 6 ? new File(args[4]) : null, args.length == 6 ? args[5] : null);
        System.out.println("FTP" + (args.length == 6 ? "S (explicit TLS)" : "") + " server on 127.0.0.1:"
                + boundPort(server) + " home " + new File(args[0]).getAbsolutePath());
    }

    /** Starts the server; port 0 takes a free port, which boundPort gives. keystore may be null (plain FTP). */
    public static FtpServer start(File home, int port, String user, String password, File keystore,
            String keystorePassword) throws FtpException
    {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword(keystorePassword);
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(false);
        }
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        account.setAuthorities(authorities);
        userManager.save(account);

        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("SITE_EXEC", new SiteExec());
        commands.addCommand("SITE_CHGRP", new SiteChgrp());

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        factory.setCommandFactory(commands.createCommandFactory());
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** The port the started server listens on. */
    public static int boundPort(FtpServer server)
    {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** The words after the SITE sub-command: leading "-x..." options, then the path (which may hold spaces). */
    private static List<String> words(FtpRequest request)
    {
        List<String> words = new ArrayList<String>();
        String rest = request.getArgument();
        int space = rest.indexOf(' ');
        rest = space < 0 ? "" : rest.substring(space + 1).trim();
        while (rest.startsWith("-")) {
            space = rest.indexOf(' ');
            if (space < 0)
                break;
            words.add(rest.substring(0, space));
            rest = rest.substring(space + 1).trim();
        }
        words.add(rest);
        return words;
    }

    private static File physical(FtpIoSession session, String path) throws FtpException
    {
        FtpFile file = session.getFileSystemView().getFile(path);
        return file == null ? null : (File) file.getPhysicalFile();
    }

    /** SITE EXEC [-t<seconds>] [-s<signal>] [-o<file>] <path>: runs a file of the home folder. */
    static final class SiteExec extends AbstractCommand
    {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                throws IOException, FtpException
        {
            session.resetState();
            List<String> words = words(request);
            String path = words.remove(words.size() - 1);
            int timeout = 120;
            String signal = "TERM";
            String output = null;
            for (String word : words) {
                if (word.startsWith("-t"))
                    timeout = Integer.parseInt(word.substring(2));
                else if (word.startsWith("-s") && word.length() > 2)
                    signal = word.substring(2);
                else if (word.startsWith("-o"))
                    output = word.substring(2);
            }
            File program = path.isEmpty() ? null : physical(session, path);
            if (program == null || !program.isFile()) {
                session.write(new DefaultFtpReply(550, "SITE EXEC: no such file: " + path));
                return;
            }
            ProcessBuilder builder = new ProcessBuilder(program.getAbsolutePath())
                    .directory(program.getParentFile()).redirectErrorStream(true);
            File outputFile = output == null ? null : physical(session, output);
            builder.redirectOutput(outputFile == null
                    ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(outputFile));
            Process process;
            try {
                process = builder.start();
            } catch (IOException e) {
                session.write(new DefaultFtpReply(550, "SITE EXEC: " + e.getMessage()));
                return;
            }
            try {
                if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                    session.write(new DefaultFtpReply(200, "SITE EXEC: exit code " + process.exitValue()));
                    return;
                }
                new ProcessBuilder("kill", "-" + signal, String.valueOf(process.pid())).inheritIO().start().waitFor();
                session.write(new DefaultFtpReply(451, "SITE EXEC: timed out after " + timeout
                        + " s, sent signal " + signal));
            } catch (InterruptedException e) {
                process.destroyForcibly();
                session.write(new DefaultFtpReply(451, "SITE EXEC: interrupted"));
            }
        }
    }

    /** SITE CHGRP <group> <path>: sets the file's group, or records it when the host has no such group. */
    static final class SiteChgrp extends AbstractCommand
    {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                throws IOException, FtpException
        {
            session.resetState();
            String rest = words(request).get(0);
            int space = rest.indexOf(' ');
            File file = space < 0 ? null : physical(session, rest.substring(space + 1));
            if (file == null || !file.exists()) {
                session.write(new DefaultFtpReply(550, "SITE CHGRP: no such file"));
                return;
            }
            String group = rest.substring(0, space);
            Path target = file.toPath();
            try {
                GroupPrincipal principal = target.getFileSystem().getUserPrincipalLookupService()
                        .lookupPrincipalByGroupName(group);
                Files.setAttribute(target, "posix:group", principal);
                session.write(new DefaultFtpReply(200, "SITE CHGRP: group set to " + group));
            } catch (UserPrincipalNotFoundException e) {
                // When the host has no such group, this stub replies 200 and only keeps the name
                // in recordedGroups, so the file's real group stays as it was; changing a file to
                // a group the host does not know fails on a real host instead.
                recordedGroups.put(file.getAbsolutePath(), group);
                session.write(new DefaultFtpReply(200, "SITE CHGRP: group " + group + " recorded"));
            } catch (IOException e) {
                session.write(new DefaultFtpReply(550, "SITE CHGRP: " + e.getMessage()));
            }
        }
    }
}
