/*
 * Changes the remote working directory to a chosen node and shows it, or falls back when the
 * change fails. It locks the owner's session on the node and picks a relative or absolute path. It
 * asks the node to change directory over that session and releases the session. It then loads the
 * directory the server reports, or redisplays the current one.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

final class ChdirCallback
        implements RemoteFileModel.NodeCallback
{
    private RemoteFileModel owner;

    ChdirCallback(RemoteFileModel owner)
    {
        this.owner = owner;
    }

    public final void accept(FtpFile dir)
    {
        owner.host.setCursor(SiteRegistry.hourglassCursor);
        FtpSession connection;
        if ((connection = owner.lockNewSession(dir, owner.host)) == null) {
            RemoteFileModel.log.warn("Failed to get session in chdir");
            owner.host.setCursor(SiteRegistry.normalCursor);
        } else {
            String s;
            // A bare name is used only when the node is a direct child of the shown directory and
            // the session already sits in that parent. For example, shown /pub, node /pub/docs and
            // session at /pub give "docs". Otherwise the full resolved path is used, or the name
            // again if resolving throws.
            resolve : {
                FtpFile parent;
                if ((parent = (FtpFile) dir.getParentFile()) != null &&
                        parent.equals(owner.host.currentDir)) {
                    String parentPath = parent.getPath();
                    if (parentPath.equals(connection.currentPath)) {
                        s = dir.getName();
                        break resolve;
                    }
                }
                try {
                    s = dir.resolvePath();
                } catch (IOException e) {
                    RemoteFileModel.log.error(e.getMessage());
                    s = dir.getName();
                }
            }

            if (dir.changeDirectory(s, connection)) {
                // The server-reported path is read before unlockSession disconnects the session
                // and clears the owner's slot.
                String newPath = connection.currentPath;
                owner.unlockSession();
                owner.host.setCursor(SiteRegistry.normalCursor);
                if (newPath != null) {
                    FtpFile resolved;
                    (resolved = FtpFile.resolveRelative(dir, newPath)).setType((short) FtpFile.DIRECTORY);
                    owner.host.loadDirectory(resolved, true);
                }
            } else {
                owner.unlockSession();
                owner.host.setCursor(SiteRegistry.normalCursor);
                // On failure, a shown directory on the same site (equal site keys) is simply
                // reloaded. Otherwise the list is emptied and listeners get a directoryChanged
                // event from the old directory to the requested one.
                if (owner.host.currentDir != null &&
                        owner.host.currentDir.getSite().getKey().equals(dir.getSite().getKey())) {
                    owner.host.loadDirectory(
                            (FtpFile) owner.host.currentDir,
                            false);
                } else {
                    owner.clearFiles();
                    owner.host.notifyDirectoryChange(
                            new PropertyChangeEvent(
                                    owner.host,
                                    "directoryChanged",
                                    owner.host.currentDir,
                                    dir)
                    );
                }

            }
        }
    }
}
