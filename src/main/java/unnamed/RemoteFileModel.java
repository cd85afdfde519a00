/*
 * Backs the remote file list as a Swing list model: dirEntries come first, then fileEntries, both
 * filtered from the full listing in files by host.accepts. A reload starts a FileLoadThread, which
 * locks the model's single session, lists the directory, releases the session and posts a
 * ContentsTask to the event thread. That task drops itself unless its generation still matches;
 * otherwise it installs the listing, optionally sorts it, rebuilds the lists and fires a change.
 * The session field is the one slot the task classes share through lockNewSession and
 * unlockSession, and each successful lock must be paired with one unlock.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteFileModel extends AbstractListModel
        implements PropertyChangeListener
{
    /**
     * Shared with the task classes, which log through RemoteFileModel.log.
     */
    static Log log = LogFactory.getLog(RemoteFileModel.class);

    SessionTask host = null;
    /**
     * Full unfiltered listing, replaced wholesale by ContentsTask; the sort and search threads
     * synchronize on the array object held here.
     */
    private FileEntry[] files = new FtpFile[0];
    private FileLoadThread loadThread = null;
    SortThread sortThread = null;
    SearchThread searchThread = null;
    private Vector fileEntries = new Vector();
    /**
     * Accepted directories, in the order of files; getElementAt serves these before any file.
     */
    Vector dirEntries = new Vector();
    /**
     * Sum of getSize over accepted non-directory entries, recomputed by rebuildFileLists.
     */
    long totalSize = 0L;

    /* generation number is used to cancel pending requests after a directory reload */
    private int generation = 0;
    int loadCount = 0;
    int pendingCount = 0;

    public Comparator comparator = null;

    /**
     * A ConnectThread clears this on exit only if it still refers to that thread.
     */
    ConnectThread connectThread = null;

    /**
     * The single locked session; while it is non-null, lockSession and lockNewSession return null.
     */
    FtpSession session = null;
    /**
     * ContentsTask instances posted to the event thread and not yet run or cancelled; cancelPending
     * casts every element to ContentsTask, so nothing else may be put here.
     */
    Vector pendingTasks = new Vector(10);

    public RemoteFileModel(SessionTask host, Comparator comparator)
    {
        this.host = host;
        this.comparator = comparator;

        // Does nothing when the host has no current directory yet.
        reload(false);
    }

    public void propertyChange(PropertyChangeEvent pce)
    {
        String name;
        // Any of these five property names triggers a reload; every other property is ignored.
        if (!((name = pce.getPropertyName()).equals(
                "directoryChanged") || name.equals(
                "fileViewChanged")) && !name.equals(
                "fileFilterChanged") && !name.equals(
                "FileHidingChanged") && !name.equals(
                "fileSelectionChanged"))
            return;
        reload(false);
    }

    public final void rebuildFileLists()
    {
        if (files == null) {
            log.error("File cache is null");
        } else {
            // The lists are filled in locals and the fields are replaced only at the end, so
            // readers see either the old or the new lists. Example: files dirA, f1 of size 10 and
            // f2 of size 5, all accepted, give dirEntries [dirA], fileEntries [f1, f2] and
            // totalSize 15.
            Vector fileEntries = new Vector();
            Vector dirEntries = new Vector();
            this.totalSize = 0L;
            for (int i = 0; i < files.length; i++) {
                // Null entries are skipped, while an entry without a site is only logged and still
                // listed.
                if (files[i] == null) {
                    log.error(
                            "getSearchFilesWithoutThread error: File in File cache is null");
                } else {
                    if (files[i].getSite() == null) {
                        log.error(
                                "Site is null in getSearchFilesWithoutThread, file: "
                                        + files[i].getName());
                    }
                    if (this.host.accepts(files[i].getName())) {
                        if (files[i].isDirectory()) {
                            dirEntries.add(files[i]);
                        } else {
                            this.totalSize += files[i].getSize();
                            fileEntries.add(files[i]);
                        }
                    }
                }
            }
            this.fileEntries = fileEntries;
            this.dirEntries = dirEntries;
            log.debug("Search time in doChangeContents thread: "
                    + StringUtil.elapsedTime());
        }
    }

    /**
     * Counts only accepted non-directory entries.
     */
    public final long countFiles()
    {
        return this.fileEntries.size();
    }

    public final void reload(boolean command)
    {
        FtpFile dir;
        if ((dir = (FtpFile) this.host.currentDir) == null)
            return;
        // The old thread is only interrupted. The generation bump below makes its posted result
        // stale, because each ContentsTask compares its generation with the current one.
        if (this.loadThread != null)
            this.loadThread.interrupt();
        this.generation++;
        this.loadThread = new FileLoadThread(dir, this.generation, command);
        this.loadThread.start();
    }

    public final void notifyChanged()
    {
        // With an empty list the range passed is 0 to -1.
        fireContentsChanged(this, 0, getSize() - 1);
    }

    public int getSize()
    {
        if (this.files == null)
            return 0;
        return this.fileEntries.size() + this.dirEntries.size();
    }

    public Object getElementAt(int index)
    {
        // Directories occupy indices 0 to dirEntries.size()-1; with 2 directories, index 3 maps to
        // fileEntries index 1.
        if (index >= this.dirEntries.size())
            return (this.fileEntries.get(index - this.dirEntries.size()));
        else
            return (this.dirEntries.get(index));
    }

    /**
     * Claims the single session slot with FtpSession.open. The method is synchronized on the
     * model, so two callers cannot both get a session. It returns null while the slot is taken,
     * and a non-null result must later be released with unlockSession.
     */
    public final synchronized FtpSession lockSession(FtpFile dir, FolderHandle folder)
    {
        if (this.session != null) {
            log.warn("Cannot lock the session. Current session is still in use.");
            return null;
        }
        this.session = FtpSession.open(dir, folder);
        return this.session;
    }

    /**
     * Same as lockSession, but opens the session through FtpSession.openNew; this is the variant
     * the load, connect and task code uses.
     */
    public final synchronized FtpSession lockNewSession(FtpFile dir, FolderHandle folder)
    {
        if (this.session != null) {
            log.warn("Cannot lock the session. Current session is still in use.");
            return null;
        }
        this.session = FtpSession.openNew(dir, folder);
        return this.session;
    }

    /**
     * Disconnects and releases whatever session holds the slot, no matter which caller locked it;
     * with a free slot it only logs at debug level.
     */
    public final synchronized void unlockSession()
    {
        if (this.session != null) {
            this.session.disconnect();
            this.session.setFolder((FolderHandle) null);
            this.session = null;
        } else
            log.debug("Try to unlock a free null session");
    }

    public final void abortConnect()
    {
        ConnectThread t;
        // Acts once per connect thread and leaves a thread that is already aborted alone; setting
        // aborted makes the thread's retry loop stop at its next check.
        if (this.connectThread != null && !(t = this.connectThread).aborted) {
            t.aborted = true;
            if (t.session != null) {
                LogSink sink = SiteRegistry.instance().logFor(t.callback);
                // initialConnect chooses between the first-connect and the reconnect wording.
                if (t.session.initialConnect)
                    sink.logWarning("Connect aborted");
                else
                    sink.logWarning("Reconnect aborted");
                t.session.setFolder((FolderHandle) null);
            }
        }
    }

    public final void moveFiles(List sources, List targets)
    {
        // Runs on a new thread, so the caller returns before the move starts.
        RemoteFileModel.runInThread(new Runnable()
        {
            public final void run()
            {
                if (sources.size() > 0) {
                    ProgressDialog dialog = new ProgressDialog(
                            SiteRegistry.instance().mainFrame,
                            MessageTranslator.translate("Move to"),
                            MessageTranslator.translate("Move"));
                    dialog.configure(false, true);
                    dialog.setVisible(true);
                    // Remembered before the move so that the view can return to it afterwards.
                    FtpFile previousDir = (FtpFile) RemoteFileModel.this.host.currentDir;
                    TransferContext context = new TransferContext(dialog, RemoteFileModel.this.host);
                    FtpFile first = (FtpFile) sources.get(0);
                    context.begin(first);
                    FtpSite site = (FtpSite) first.getSite();
                    // The transfer root comes from the first source's site, and all pairs share
                    // it.
                    TransferRoot root = new TransferRoot(site.getRootPath());
                    boolean moved = false;
                    try {
                        // Sources and targets are paired by index and the loop stops at the
                        // shorter list. Each source is traversed into a TransferNode for its
                        // target, which becomes the context's sink.
                        for (int i = 0;
                             i < sources.size() && i < targets.size();
                             i++) {
                            FtpFile target = (FtpFile) targets.get(i);
                            TransferRoot.TransferNode node = root.new TransferNode(
                                    target);
                            context.sink = node;
                            ((FtpFile) sources.get(i)).traverse(root, 0, context);
                        }
                        // Set only when the loop finishes; an abort skips it, so the dialog is
                        // completed with false.
                        moved = true;
                    } catch (FtpAbortException ex) {
                        RemoteFileModel.log.info(ex.getMessage());
                        SiteRegistry.instance().logFor(
                                (FolderHandle) null).logWarning(ex.getMessage());
                    } finally {
                        context.finish();
                        dialog.complete(moved);
                    }
                    // The old directory's cached listing is dropped. The view then changes back to
                    // that directory, or, if it is still shown, the model reloads.
                    ListingCache.getInstance().removeFromCache(previousDir);
                    if (!previousDir.equals(
                            RemoteFileModel.this.host.currentDir)) {
                        RemoteFileModel.this.host.changeTo(previousDir);
                    } else {
                        RemoteFileModel.this.reload(false);
                    }
                }

            }
        });
    }

    /**
     * Builds one TransferRequest per entry, each with the host, the params and meta entries added
     * through putAll, and the recursive flag. It enqueues them all in one call, then refreshes the
     * current file model.
     */
    public final void queueTransfers(List<FileEntry> list, Map params, Map meta, boolean recursive)
    {
        List requests = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            TransferRequest req = new TransferRequest();
            FileEntry entry = list.get(i);
            req.file = entry;
            SessionTask host = this.host;
            req.host = host;
            req.params.putAll(params);
            req.meta.putAll(meta);
            req.recursive = recursive;
            requests.add(req);
        }
        SiteRegistry.instance().transferQueue.enqueue(requests);
        SiteRegistry.instance().fileModels.current().notifyChanged();
    }

    public static void calculateRestore(SessionTask host, List list, FileEntry from, FileEntry to, FolderHandle folder, FolderHandle otherFolder)
    {
        // The list model is handed to both the restore dialog and the RestoreSource passed to
        // startListing.
        SortedListModel listModel = new SortedListModel();
        ArchiveRequest request;
        (request = new ArchiveRequest()).setRange(from, to);
        RestoreDialog restoreDialog;
        (restoreDialog = new RestoreDialog(
                SiteRegistry.instance().mainFrame,
                listModel,
                from,
                to,
                folder,
                otherFolder,
                request)
        ).setVisible(true);
        // The progress dialog is owned by the restore dialog rather than by the main frame.
        ProgressDialog progress;
        (progress = new ProgressDialog(
                restoreDialog,
                MessageTranslator.translate("Calculate Restore List"),
                MessageTranslator.translate("Calculate Restore List"))
        ).configure(false, true);
        progress.setVisible(true);
        TransferThread.startListing(host, list, new RestoreSource(listModel), progress, true);
    }

    public final void setFiles(final FileEntry[] entries, FtpFile dir, boolean unused, boolean alsoUnused)
    {
        // A null array changes nothing, not even the shown directory.
        if (entries == null)
            return;
        this.host.loadDirectory(dir, false);
        // Bumping generation and cancelling pending tasks make these entries win over any earlier
        // listing, including one a load thread posts later with an older id. These entries are
        // installed unsorted.
        this.generation++;
        cancelPending(this.pendingTasks);
        postTask(new ContentsTask(entries, 0, this.files, 0, this.generation, false));
    }

    public final void clearFiles()
    {
        // There is no cancelPending here; the generation bump alone makes earlier tasks return
        // without effect.
        this.generation++;
        postTask(new ContentsTask(new FileEntry[0], 0, this.files, 0, this.generation, false));
    }

    public final void executeCommand(final String command, final boolean refreshAfter)
    {
        FileEntry dir;
        if ((dir = this.host.currentDir) == null || !this.host.hasSession())
            return;
        FtpSite site = (FtpSite) dir.getSite();
        StringTokenizer tokenizer;
        // An empty or all-space command does nothing.
        if (!(tokenizer = new StringTokenizer(command, " ")).hasMoreTokens())
            return;
        String verb = tokenizer.nextToken();
        // The argument is everything after the first occurrence of the verb, trimmed; "cd
        // /pub/docs" gives verb "cd" and argument "/pub/docs".
        String argument = command.substring(command.indexOf(verb) + verb.length()).trim();
        // cd and CWD, in any case, change the view to the argument resolved against the current
        // directory instead of sending anything.
        if (verb.equalsIgnoreCase("cd") || verb.equalsIgnoreCase("CWD")) {
            FtpFile target = FtpFile.resolveRelative((FtpFile) dir, argument);
            this.host.changeTo(target);
            return;
        } else if (site.protocol != FtpSite.GLACIER && (verb.equals("ls") || verb.equalsIgnoreCase("list"))) {
            reload(true);
            return;
        }
        RemoteFileModel.runInThread(
                new Runnable()
                {
                    public final void run()
                    {
                        RemoteFileModel.this.host.setCursor(SiteRegistry.hourglassCursor);
                        FtpSession connection;
                        if ((connection = RemoteFileModel.this.lockNewSession(
                                (FtpFile) dir,
                                RemoteFileModel.this.host)
                        ) == null) {
                            RemoteFileModel.log.warn(
                                    "Failed to get session in sending raw command");
                            RemoteFileModel.this.host.setCursor(SiteRegistry.normalCursor);
                        } else {
                            try {
                                connection.sendCommand(command);
                                if (refreshAfter) {
                                    // Released before reload, since the load thread needs the
                                    // single session; the finally block then leaves the load
                                    // thread's session alone.
                                    RemoteFileModel.this.unlockSession();
                                    connection = null;
                                    RemoteFileModel.this.reload(true);
                                }
                            } catch (FtpException ex) {
                                TextPaneLogger logger;
                                if ((logger = SiteRegistry.instance().logFor(RemoteFileModel.this.host)) != null)
                                    logger.logError(ex.getMessage());
                            } catch (IOException e) {
                                TextPaneLogger logger;
                                if ((logger = SiteRegistry.instance().logFor(RemoteFileModel.this.host)) != null)
                                    logger.logError(e.getMessage());
                            } finally {
                                // connection is null only when the refresh branch has already
                                // unlocked.
                                if (connection != null)
                                    RemoteFileModel.this.unlockSession();
                                RemoteFileModel.this.host.setCursor(SiteRegistry.normalCursor);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Starts a new plain thread for each call, with no pooling.
     */
    public static void runInThread(Runnable r)
    {
        new Thread(r).start();
    }

    public final void postTask(Runnable r)
    {
        // Recorded before it is queued, so cancelPending can reach a task that has not run yet.
        this.pendingTasks.addElement(r);
        SwingUtilities.invokeLater(r);
    }

    /**
     * Cancels and removes each task posted so far; each element must be a ContentsTask. Works on a
     * copy, since a task that runs meanwhile removes itself.
     */
    public static void cancelPending(Vector vector)
    {
        for (Object task : vector.toArray()) {
            ((ContentsTask) task).cancel();
            vector.remove(task);
        }
    }

    /**
     * Connects to a site with retries on its own thread. Each attempt locks a new session,
     * connects and frees the slot, and a connected session then starts loading the site directory
     * on the callback. Attempts stop on an FtpAbortException or IllegalArgumentException, on
     * abort, after maxRetries attempts, when the registry stops running, or when the slot cannot
     * be locked.
     */
    final class ConnectThread extends Thread
    {
        private FtpFile site = null;
        FtpSession session = null;
        FolderHandle callback = null;
        boolean aborted = false;
        /**
         * When true, a successful connect to a site path of "/" with no configured initial path
         * moves the site to the server's current path.
         */
        private boolean retry = false;
        private RemoteFileModel owner;

        public ConnectThread(FtpFile site, FolderHandle callback,
                             boolean retry)
        {
            super();
            this.owner = RemoteFileModel.this;
            this.callback = callback;
            this.site = site;
            this.retry = retry;
        }

        /**
         * Waits up to one second on this thread's own monitor; synchronized is needed to own that
         * monitor, and an interrupt ends the retry loop.
         */
        private synchronized void pause() throws InterruptedException
        {
            this.wait(1000L);
        }

        public final void run()
        {
            int step = 0;
            boolean keepTrying = true;
            FtpSite siteInfo = (FtpSite) this.site.getSite();
            if (SiteRegistry.instance().logFor((FolderHandle) null) !=
                    null)
                SiteRegistry.instance().logFor((FolderHandle) null).logWarning(
                        MessageTranslator.translate("Prepare connection to") +
                        " " +
                        siteInfo.getHost());
            while (true) {
                // step counts attempts: with maxRetries 3 the attempts are 1, 2 and 3, and the
                // fourth test fails because ++step gives 4.
                if (SiteRegistry.instance().running &&
                        !this.aborted &&
                        ++step <= siteInfo.maxRetries() &&
                        (this.session = this.owner.lockNewSession(this.site,
                                this.callback)) !=
                                null) {
                    try {
                        this.session.connect();
                        FtpSession connection;
                        if (this.retry && (connection = this.session).connected) {
                            if (siteInfo.initialPath.trim().equals(""))
                                if (this.site.getPath().equals("/")) {
                                    this.site = FtpFile.resolveRelative(
                                            this.site,
                                            connection.currentPath);
                                }
                        }
                        this.site.setType((short) FtpFile.DIRECTORY);
                    } catch (FtpAbortException abort) {
                        // keepTrying suppresses the reconnect message in finally, and the break
                        // skips any retry.
                        keepTrying = false;
                        FtpSession connection;
                        if ((connection = this.session).logger != null) {
                            connection.logger.logError(abort.getMessage());
                        }
                        RemoteFileModel.log.info(abort.getMessage());
                        break;
                    } catch (FtpException ex) {
                        FtpSession connection;
                        if ((connection = this.session).logger != null) {
                            connection.logger.logError(ex.getMessage());
                        }
                        RemoteFileModel.log.error(ex);
                    } catch (IllegalArgumentException e) {
                        FtpSession connection;
                        if ((connection = this.session).logger != null) {
                            connection.logger.logError(e.getMessage());
                        }
                        RemoteFileModel.log.error(e);
                        break;
                    } catch (Exception e) {
                        FtpSession connection;
                        if ((connection = this.session).logger != null) {
                            connection.logger.logError(e.getMessage());
                        }
                        RemoteFileModel.log.error(e.getMessage(), e);
                    } finally {
                        FtpSession connection;
                        if (!this.aborted && !(connection = this.session).connected &&
                                keepTrying &&
                                connection.logger != null) {
                            connection.logger.logWarning("Reconnect #" +
                                    step + " to " +
                                    siteInfo.getHost() +
                                    " in " +
                                    siteInfo.retryDelay() +
                                    " seconds.");
                        }
                        // The slot is freed after every attempt, connected or not, so the next
                        // attempt can lock again.
                        this.owner.unlockSession();
                        if (this.aborted) {
                            // An abort seen here closes the session and ends the thread.
                            FtpSession.close(this.session, false);
                            break;
                        }
                    }
                    FtpSession connection;
                    // Success ends the loop; the directory is loaded and the host marked busy
                    // unless the connect was aborted meanwhile.
                    if ((connection = this.session).connected) {
                        if (!this.aborted) {
                            ((SessionTask) this.callback).loadDirectory(this.site,
                                    true);
                            ((SessionTask) this.callback).setBusy(true);
                        }
                        break;
                    }
                    try {
                        if (this.aborted)
                            break;
                        int j = 0;
                        // retryDelay counts one-second waits, and aborted is checked before each
                        // one, so an abort cuts the delay short.
                        while (j < siteInfo.retryDelay() && !this.aborted) {
                            pause();
                            j++;
                        }
                        continue;
                    } catch (InterruptedException e) {
                        RemoteFileModel.log.info("Reconnect interrupted");
                        break;
                    }
                } else {
                    break;
                }
            }
            // Clears the field only if no newer connect thread has replaced this one.
            if (this.owner.connectThread == this)
                RemoteFileModel.this.connectThread = null;
        }
    }

    /**
     * Runs a NodeCallback on the target node on its own thread, away from the caller's thread.
     */
    final class CallbackThread extends Thread
    {
        private NodeCallback callback = null;
        private FtpFile target = null;
        private FtpFile node = null;

        public CallbackThread(NodeCallback callback, FtpFile target,
                              FtpFile node)
        {
            this.callback = callback;
            this.target = target;
            this.node = null;
        }

        public final void run()
        {
            this.callback.accept(this.target);
        }
    }

    /**
     * Work done on one remote directory node, such as the directory change in ChdirCallback.
     */
    interface NodeCallback
    {
        public abstract void accept(FtpFile node);
    }

    /**
     * Installs a new listing on the event thread. It is posted by postTask and discarded when its
     * generation no longer matches the model's or when cancel ran first.
     */
    final class ContentsTask implements Runnable
    {
        private FileEntry[] files;
        private boolean active;
        private boolean sort;
        private int generation;
        private RemoteFileModel owner;

        public ContentsTask(FileEntry[] files, int index,
                            FileEntry[] entries, int entriesIndex,
                            int generation, boolean sort)
        {
            this.owner = RemoteFileModel.this;
            this.active = true;
            this.sort = false;
            this.files = files;
            this.generation = generation;
            this.sort = sort;
        }

        /**
         * Synchronized with run, so a cancel either takes effect before run starts or waits until
         * it finishes.
         */
        final synchronized void cancel()
        {
            this.active = false;
        }

        public final synchronized void run()
        {
            // Removed first, even when it then returns, so pendingTasks keeps only tasks that have
            // not run.
            this.owner.pendingTasks.remove(this);
            if (this.owner.generation != this.generation ||
                    !this.active)
                return;
            synchronized (this.owner.files) {
                this.owner.files = this.files;
                // Only listings from a load thread ask to be sorted; setFiles and clearFiles
                // install entries as given.
                if (this.sort) {
                    Comparator comparator = this.owner.comparator;
                    this.owner.host.setCursor(SiteRegistry.hourglassCursor);
                    this.owner.totalSize = 0L;
                    if (this.owner.files != null &&
                            this.owner.comparator != null) {
                        synchronized (this.owner.files) {
                            Arrays.sort(this.owner.files, this.owner.comparator);
                        }
                    }
                    RemoteFileModel.log.debug(
                            "Sort time in do change contents thread: " +
                            StringUtil.elapsedTime());
                }
                this.owner.rebuildFileLists();
                this.owner.host.setCursor(SiteRegistry.normalCursor);
                RemoteFileModel.log.debug(
                        "Fire contents changed in the Remote directory model's run");
                // Fired on the event thread, since postTask queues this task through invokeLater.
                this.owner.notifyChanged();
            }
        }
    }

    /**
     * Lists one directory over the owner's session on a background thread and posts the result as
     * a sorted ContentsTask tagged with its load id.
     */
    final class FileLoadThread extends Thread
    {
        private FtpFile target = null;
        private int loadId;
        private boolean recursive = false;
        private RemoteFileModel owner;

        public FileLoadThread(FtpFile target, int loadId,
                              boolean recursive)
        {
            super("Basic L&F File Loading Thread");
            this.owner = RemoteFileModel.this;
            this.target = target;
            this.loadId = loadId;
            this.recursive = recursive;
            // One step below the creating thread's priority, but never below 1.
            setPriority(getPriority() - 1 > 0 ?
                        getPriority() - 1 :
                        1);
        }

        public final void run()
        {
            owner.host.setCursor(SiteRegistry.hourglassCursor);
            FtpSession connection;
            // If the slot is busy, the load is dropped: nothing is posted and the list keeps its
            // contents.
            if ((connection = owner.lockNewSession(this.target, owner.host)) ==
                    null) {
                RemoteFileModel.log.warn(
                        "Cannot get session instance, probably other ftp commands is underway.");
                owner.host.setCursor(SiteRegistry.normalCursor);
            } else {
                FileEntry[] entries;
                // A null listing becomes an empty array, and the session is closed before it is
                // released.
                if ((entries = this.target.listFiles(recursive, false, connection)) == null) {
                    entries = new FileEntry[0];
                    FtpSession.close(connection, false);
                }
                // Released before posting, so the slot is free while the event thread installs the
                // listing.
                owner.unlockSession();
                if (!this.isInterrupted()) {
                    RemoteFileModel.log.debug(
                            "File list time: " +
                            StringUtil.elapsedTime());
                    // The hourglass cursor is reset by the posted task, not here.
                    if (entries != null) {
                        owner.postTask(
                                owner.new ContentsTask(
                                        entries,
                                        0,
                                        owner.files,
                                        0,
                                        this.loadId,
                                        true)
                        );
                    } else
                        owner.host.setCursor(SiteRegistry.normalCursor);
                    // An interrupt that arrives after the post cancels every pending task, not
                    // only this one.
                    if (this.isInterrupted())
                        RemoteFileModel.cancelPending(owner.pendingTasks);
                    FtpSite siteInfo;
                    // An empty listing at the root of a bucket site means no bucket was listed,
                    // and an explanatory message is then shown on the event thread.
                    if ((siteInfo = (FtpSite) this.target.getSite()) != null &&
                            siteInfo.isBucketSite() &&
                            this.target.getParentFile() == null &&
                            entries.length == 0) {
                        String s = "" +
                                MessageTranslator.translate(
                                        "No bucket is found in your account. This may be caused by any of the following reason") +
                                "\n  " +
                                MessageTranslator.translate(
                                        "1. You have no permission to list buckets.") +
                                "\n  " +
                                MessageTranslator.translate(
                                        "2. Username or password is not correct.") +
                                "\n  " +
                                MessageTranslator.translate(
                                        "3. Network connection error.") +
                                "\n  " +
                                MessageTranslator.translate(
                                        "4. You have not created any buckets before. Press New Folder to create the bucket.");
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public final void run()
                            {
                                JOptionPane.showMessageDialog(
                                        SiteRegistry.instance().mainFrame,
                                        s,
                                        MessageTranslator.translate(
                                                "Info"),
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Refilters the current files with host.accepts into new directory and file lists, then fires
     * a change. Unlike rebuildFileLists, it does not sort, does not recompute totalSize and does
     * not skip null entries.
     */
    final class SearchThread extends Thread
    {
        private RemoteFileModel owner;

        public SearchThread(int index)
        {
            super("GetSearchFilesThread");
            this.owner = RemoteFileModel.this;
        }

        public final void run()
        {
            synchronized (owner.files) {
                owner.host.setCursor(SiteRegistry.hourglassCursor);
                Vector fileEntries = new Vector();
                Vector dirEntries = new Vector();
                for (int i = 0; i < owner.files.length; i++)
                    if (owner.host.accepts(owner.files[i].getName())) {
                        if (owner.files[i].isDirectory())
                            dirEntries.add(owner.files[i]);
                        else
                            fileEntries.add(owner.files[i]);
                    }
                owner.fileEntries = fileEntries;
                owner.dirEntries = dirEntries;
                owner.host.setCursor(SiteRegistry.normalCursor);
            }
            owner.notifyChanged();
        }
    }

    /**
     * Sorts files in place with its own comparator, then rebuilds the filtered lists and fires a
     * change.
     */
    final class SortThread extends Thread
    {
        private Comparator comparator = null;
        private RemoteFileModel owner;

        public SortThread(Comparator comparator, int index)
        {
            super("SortFilesThread");
            this.owner = RemoteFileModel.this;
            this.comparator = comparator;
            setPriority(getPriority() - 1 > 0 ?
                        getPriority() - 1 :
                        1);
        }

        public final void run()
        {
            synchronized (owner.files) {
                owner.host.setCursor(SiteRegistry.hourglassCursor);
                if (this.owner.files != null &&
                        this.comparator != null)
                    Arrays.sort(this.owner.files, this.comparator);
                // If interrupted after sorting, files stays sorted but the filtered lists are not
                // rebuilt and no change is fired.
                if (this.isInterrupted()) {
                    owner.host.setCursor(SiteRegistry.normalCursor);
                    return;
                }
                owner.rebuildFileLists();
                owner.host.setCursor(SiteRegistry.normalCursor);
            }
            owner.notifyChanged();
        }
    }

    /**
     * Progress dialog titled for CloudFront invalidation, which DistributionTask shows while the
     * invalidation listing runs.
     */
    final class CloudFrontDialog extends ProgressDialog
            implements ProgressListener
    {
        public CloudFrontDialog()
        {
            super(SiteRegistry.instance().mainFrame,
                    MessageTranslator.translate("CloudFront Invalidate"),
                    MessageTranslator.translate("CloudFront Invalidate"));
            configure(false, true);
        }
    }
}
