/*
 * Drives the queue with a single runner thread. start, pause and abort change state while holding
 * lock and notify it. While the state is running, the runner takes items from the TaskCallback and
 * runs each one in runItem. runItem sends type 8, 9 and 19 items to their QueueItemHandler and all
 * others to runTransfer by direction, and both paths reach sites through connections the runner
 * caches per site key. The final status of each item is settled in runItem's catch and finally
 * blocks, and retryable failures leave a not-before time in notBefore for nextItem.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the queue: start, pause (after the current item) and abort, and a runner thread that takes
 * the next item that may start and runs it. Rename and move-to (type 8), metadata (9) and restore
 * (19) items go through their QueueItemHandler; downloads, uploads and local copies (also into and
 * out of a zip archive) are moved here, over a connection of the queue's own per site. A folder item is
 * replaced by one item per entry. A failed item is tried again after the retry delay until its
 * site's retries run out.
 */
public class QueueManager {
    static Log log = LogFactory.getLog(QueueManager.class);

    /** state: not running */
    public static final int STATE_STOPPED = 1;
    /** state: paused; the current item finishes */
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RUNNING = 3;
    /** updateItem code: abort the item the thread works on */
    public static final int ABORT_ITEM = 6;

    public TaskCallback queue;
    /**
     * Volatile because getStatus and the runner read it without holding lock; every write is made
     * while holding lock.
     */
    public volatile int state = STATE_STOPPED;

    /**
     * The monitor the runner waits on; start, abort and wake notify it so a waiting runner checks
     * the state and the queue again.
     */
    private final Object lock = new Object();
    /**
     * Every runner is created with index 0, and start replaces it only after it has ended, so at
     * most one runs at a time.
     */
    private Runner runner = null;

    public QueueManager(TaskCallback queue) {
        this.queue = queue;
    }

    /**
     * What the runner does now: mode is STATE_RUNNING while it works on an item, else the state.
     */
    public static final class Status {
        public final int mode;
        public final TransferJob current;

        Status(int mode, TransferJob current) {
            this.mode = mode;
            this.current = current;
        }
    }

    /**
     * Reads runner once into r, since start can replace the field from another thread. While an
     * item runs, the mode reports STATE_RUNNING even when the queue has been paused.
     */
    public final Status getStatus() {
        Runner r = runner;
        TransferJob current = r == null ? null : r.current;
        return new Status(current != null ? STATE_RUNNING : state, current);
    }

    public final void start() {
        synchronized (lock) {
            state = STATE_RUNNING;
            // A runner that is still alive is reused; the notifyAll below wakes it if it is
            // waiting.
            if (runner == null || !runner.isAlive()) {
                runner = new Runner((short) 0);
                runner.start();
            }
            lock.notifyAll();
        }
    }

    public final void pause() {
        synchronized (lock) {
            if (state == STATE_RUNNING) {
                // Only the state changes: the runner finishes its current item, sees the new state
                // on its next loop and then waits.
                state = STATE_PAUSED;
            }
        }
    }

    /**
     * Stops the queue and aborts the item being run; with requeue it goes back to Queuing.
     */
    public final void abort(boolean requeue) {
        synchronized (lock) {
            // Set before the item is aborted, so the runner waits once that item ends instead of
            // taking the next one.
            state = STATE_STOPPED;
            lock.notifyAll();
        }
        Runner r = runner;
        if (r != null) {
            // With requeue the runner gets keepStatus false and puts the item back to Queuing;
            // without it keepStatus is true and runItem marks the item failed.
            r.abortCurrent(!requeue);
        }
    }

    /**
     * Tells the runner thread threadIndex about its item: ABORT_ITEM aborts it, leaving the status
     * that the caller set when keepStatus.
     */
    public final void updateItem(short threadIndex, int code, boolean keepStatus) {
        Runner r = runner;
        // Only one runner exists, so threadIndex is matched against that runner's index; codes
        // other than ABORT_ITEM are ignored.
        if (code == ABORT_ITEM && r != null && r.index == threadIndex) {
            r.abortCurrent(keepStatus);
        }
    }

    /**
     * Lets a waiting runner look for work again.
     */
    final void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void refreshActions() {
        // Posted to the Swing event thread, because it touches the queue panel's actions from the
        // runner thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                QueuePanel panel = SiteRegistry.getInstance().queuePanel;
                if (panel != null) {
                    panel.refreshActionStates();
                }
            }
        });
    }

    private static final QueueItemHandler RENAME = new GlacierRenameOperation();
    private static final QueueItemHandler METADATA = new MetadataItemHandler();
    private static final QueueItemHandler RESTORE = new GlacierRestoreHandler();

    private static QueueItemHandler handlerFor(TransferJob job) {
        switch (job.extensionType) {
        case TransferJob.EXTENSION_TYPE_MOVE_TO:
            return RENAME;
        case TransferJob.EXTENSION_METADATA:
            return METADATA;
        case TransferJob.EXTENSION_RESTORE_OBJECT:
            return RESTORE;
        // Items of any other extension type get no handler and are run by runTransfer according to
        // their direction.
        default:
            return null;
        }
    }

    /**
     * The entry an item works on; a metadata item made for one object of a folder has it as file.
     */
    private static FileEntry subjectOf(TransferJob job) {
        if (job.sourceSite == null && job instanceof MetadataTransferJob) {
            return (FileEntry) ((MetadataTransferJob) job).file;
        }
        return job.sourceSite;
    }

    private final class Runner extends Thread {
        final short index;
        /**
         * Read by getStatus and abortCurrent from other threads; null between items.
         */
        volatile TransferJob current = null;
        /**
         * aborted and keepStatus are set by abortCurrent from another thread and reset at the
         * start of each item; session() and the progress counter check aborted to stop work.
         */
        private volatile boolean aborted = false;
        private volatile boolean keepStatus = false;
        /**
         * The connection the current item uses, kept so abortCurrent can clear its active flag and
         * the catch blocks can drop it.
         */
        private volatile ConnectionInfo session = null;
        /**
         * One connection per site key, reused across items until dropSession or closeSessions ends
         * it.
         */
        private final Map<String, ConnectionInfo> sessions = new HashMap<String, ConnectionInfo>();
        /**
         * Earliest start time in milliseconds for each item waiting out a retry delay; handed to
         * nextItem and removed when a run ends without an exception.
         */
        private final Map<TransferJob, Long> notBefore = new HashMap<TransferJob, Long>();

        Runner(short index) {
            super("Queue runner " + (index + 1));
            this.index = index;
            setDaemon(true);
        }

        void abortCurrent(boolean keep) {
            // Between items there is nothing to abort, so the call is dropped and does not carry
            // over into the next item.
            if (current == null) {
                return;
            }
            keepStatus = keep;
            aborted = true;
            ConnectionInfo s = session;
            if (s != null) {
                // Clears the active flag of the connection in use while the item is aborted;
                // runItem's finally sets it back.
                s.active = false;
            }
        }

        @Override
        public void run() {
            while (ApplicationState.current().running) {
                try {
                    synchronized (lock) {
                        // While stopped or paused, the cached connections are closed and the wait
                        // has no timeout, so only start, abort or wake ends it; continue then
                        // checks the state again.
                        if (state != STATE_RUNNING) {
                            closeSessions();
                            lock.wait();
                            continue;
                        }
                    }
                    // The current time and notBefore go to nextItem, which picks the next item
                    // that may start.
                    TransferJob job = queue.nextItem(System.currentTimeMillis(), notBefore);
                    if (job == null) {
                        synchronized (lock) {
                            // With nothing pending and the state still running, the queue stops
                            // itself and the buttons are refreshed. If items are pending, or the
                            // state changed meanwhile, the runner polls again after at most one
                            // second.
                            if (!queue.hasPendingItems() && state == STATE_RUNNING) {
                                state = STATE_STOPPED;
                                refreshActions();
                            } else {
                                lock.wait(1000);
                            }
                        }
                        continue;
                    }
                    runItem(job);
                } catch (InterruptedException e) {
                    log.info("Queue runner interrupted");
                } catch (RuntimeException e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Reached once the application stops running; the runner's connections are closed as
            // it ends.
            closeSessions();
        }

        private void runItem(TransferJob job) {
            current = job;
            aborted = false;
            // Reset for each item, so an abort of an earlier item does not carry over to this one.
            keepStatus = false;
            job.status = TransferJob.STATUS_TRANSFERING;
            job.threadIndex = index;
            job.addProgress(0);
            queue.itemChanged(job);
            refreshActions();
            FileEntry subject = subjectOf(job);
            QueueItemHandler handler = handlerFor(job);
            // Messages go to the log of the source host, or to that of the target host when the
            // item has no source host.
            LogSink logger = SiteRegistry.getInstance().logFor(job.sourceHost != null ? job.sourceHost : job.targetHost);
            try {
                if (handler != null) {
                    runHandler(job, handler, subject);
                } else {
                    runTransfer(job);
                }
                // A run that returns normally clears any retry delay left from earlier failures.
                notBefore.remove(job);
            } catch (FtpAbortException | AbortSignal e) {
                dropSession(session);
                if (keepStatus) {
                    job.errorMessage = e.getMessage();
                } else {
                    job.status = TransferJob.STATUS_QUEUING;
                }
                logger.logWarning(e.getMessage() + ": " + (subject == null ? "" : subject.getPath()));
            } catch (UnsupportedOperationException e) {
                job.status = TransferJob.STATUS_FAIL;
                job.errorMessage = e.getMessage();
                logger.logError(e.getMessage());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                dropSession(session);
                job.errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
                logger.logError(job.errorMessage + ": " + (subject == null ? "" : subject.getPath()));
                retryOrFail(job, handler);
            } finally {
                // An item aborted with keepStatus ends failed whichever exception ended it, unless
                // it already succeeded.
                if (aborted && keepStatus && job.status != TransferJob.STATUS_SUCCESS) {
                    job.status = TransferJob.STATUS_FAIL;
                }
                // Still Transfering means nothing set a final status, as when a folder item queued
                // its children or a handler dispatched a split. The item then stays Queuing if the
                // queue still holds it, and counts as done otherwise; the check holds the queue's
                // monitor.
                if (job.status == TransferJob.STATUS_TRANSFERING) {
                    synchronized (queue) {
                        job.status = queue.items.contains(job) ? TransferJob.STATUS_QUEUING : TransferJob.STATUS_SUCCESS;
                    }
                }
                ConnectionInfo s = session;
                if (s != null) {
                    // Undoes abortCurrent's flag so the cached connection can serve the next item;
                    // session is cleared so later aborts do not reach it.
                    s.active = true;
                }
                session = null;
                job.clearRunning();
                current = null;
                queue.changed();
            }
        }

        /**
         * Counts the retry; a job that may be tried again waits the retry delay.
         */
        private void retryOrFail(TransferJob job, QueueItemHandler handler) {
            // The handler counts the failure first, and may fail the item itself or refuse a
            // retry.
            if (handler != null) {
                handler.markFailed(job);
                if (job.status == TransferJob.STATUS_FAIL) {
                    return;
                }
                if (!handler.canRetry(job)) {
                    job.status = TransferJob.STATUS_FAIL;
                    return;
                }
            }
            short direction = job.getDirection();
            // Only downloads, uploads and FXP items are retried; local copies and every other
            // direction fail at once.
            if (direction != TransferJob.DIRECTION_DOWNLOAD && direction != TransferJob.DIRECTION_UPLOAD
                    && direction != TransferJob.DIRECTION_FXP) {
                job.status = TransferJob.STATUS_FAIL;
                return;
            }
            // countRetry can leave the item failed once its retries run out. Otherwise the item is
            // queued again and cannot start before now plus the delay, e.g. a retry delay of 30
            // gives now + 30000 ms.
            job.countRetry(0);
            if (job.status != TransferJob.STATUS_FAIL) {
                job.status = TransferJob.STATUS_QUEUING;
                notBefore.put(job, Long.valueOf(System.currentTimeMillis() + FtpConfig.getInstance().getRetryDelay() * 1000L));
            }
        }

        /**
         * A split item is listed and handed to its handler's dispatch once; its children then run
         * first, and it comes back for its own step. Only folders on sites with buckets or
         * containers at the top are split: there a folder is a key prefix.
         */
        private void runHandler(TransferJob job, QueueItemHandler handler, FileEntry subject)
                throws ListingException, IOException {
            // Handlers work only on remote entries; anything else fails without retry, as an
            // UnsupportedOperationException.
            if (!(subject instanceof FtpFile)) {
                throw new UnsupportedOperationException("This queue item has no remote entry");
            }
            FtpFile entry = (FtpFile) subject;
            ConnectionInfo ci = session(entry, job.sourceHost);
            if (handler == RESTORE && !ci.connected) {
                // a vault's restore works on the session's provider
                ci.connect();
            }
            // isSplit stops a split item from being listed again when it comes back; an item also
            // needs handler.isFinished to be split.
            if (handler.isFinished(job) && entry.isDirectory() && ((FtpSite) entry.getSite()).isRoot()
                    && !queue.isSplit(job)) {
                FileEntry[] list = ci.list(entry, false);
                if (list == null) {
                    throw new FtpException("Failed to list " + entry.getPath());
                }
                // The one connection serves as both source and target. The item is left
                // Transfering, so runItem's finally keeps it Queuing while the queue still holds
                // it.
                handler.dispatch(job, ci, ci, list, queue);
            } else {
                FtpFile parent = (FtpFile) entry.getParentFile();
                // A rename within one folder names both entries from that folder (FtpFile.renameTo).
                if (parent != null && !((FtpSite) entry.getSite()).isRoot()) {
                    parent.changeDirectory(parent.getPath(), ci);
                }
                handler.execute(job, ci);
                handler.complete(job, queue);
            }
        }

        private void runTransfer(TransferJob job) throws ListingException, IOException {
            switch (job.getDirection()) {
            case TransferJob.DIRECTION_DOWNLOAD:
                download(job);
                break;
            case TransferJob.DIRECTION_UPLOAD:
                upload(job);
                break;
            case TransferJob.DIRECTION_LOCAL:
                copyLocal(job);
                break;
            // Any other direction fails without retry, because UnsupportedOperationException is
            // not passed to retryOrFail.
            default:
                throw new UnsupportedOperationException("This kind of queue item is not run: " + job.describe());
            }
        }

        private void download(TransferJob job) throws ListingException, IOException {
            FtpFile source = (FtpFile) job.sourceSite;
            File target = new File(job.targetSite.getPath());
            // Ranged items fail without retry, before any connection is opened.
            if (job.getRange() != null) {
                throw new UnsupportedOperationException("Ranged downloads are not run");
            }
            ConnectionInfo ci = session(source, job.sourceHost);
            if (source.isDirectory()) {
                // The local folder is made first. Each listed entry then becomes a child item
                // aimed at a same-named entry inside it, and the folder item's own status is
                // settled in runItem's finally.
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Cannot create the folder " + target);
                }
                FileEntry[] list = ci.list(source, false);
                if (list == null) {
                    throw new FtpException("Failed to list " + source.getPath());
                }
                List<TransferJob> children = new ArrayList<TransferJob>();
                for (FileEntry e : list) {
                    children.add(child(job, e, FileEntry.fromFile(new File(target, e.getName()))));
                }
                queue.submitChildren(job, children.toArray());
                return;
            }
            // Remembered so that a failed download deletes only a file it created, never one that
            // was already there.
            boolean existed = target.exists();
            try (OutputStream out = new FileOutputStream(target)) {
                if (job instanceof GlacierDownloadJob) {
                    // the output of the vault's retrieval job
                    if (ci.provider == null) {
                        ci.connect();
                    }
                    copy(((GlacierStorage) ci.provider).openJobOutput(source.getPath(), job.getJobId()), out, counter(job));
                } else {
                    ci.download(source, out, 0, counter(job));
                }
            } catch (ListingException | IOException | RuntimeException e) {
                if (!existed) {
                    target.delete();
                }
                throw e;
            }
            // The remote modification time is copied onto the local file when the listing gave
            // one.
            if (source.getModifiedDate() != null) {
                target.setLastModified(source.getModifiedDate().getTime());
            }
            // For a move, the remote source is deleted only after the local file is complete; a
            // failed delete goes through retryOrFail like any other error.
            if (job.isMove() && !source.delete(ci)) {
                throw new FtpException("Downloaded, but the source could not be deleted: " + source.getPath());
            }
            queue.finish(job, false, null);
        }

        private void upload(TransferJob job) throws ListingException, IOException {
            File source = new File(job.sourceSite.getPath());
            FtpFile target = (FtpFile) job.targetSite;
            ConnectionInfo ci = session(target, job.targetHost);
            // The remote folder is made, then each local entry becomes a child item; the child's
            // remote type is taken from the local entry.
            if (source.isDirectory()) {
                // false when the folder is there already
                ci.makeDirectory(target, null);
                File[] files = source.listFiles();
                if (files == null) {
                    throw new IOException("Cannot list the folder " + source);
                }
                List<TransferJob> children = new ArrayList<TransferJob>();
                for (File f : files) {
                    FtpFile t = FtpFile.resolveRelative(target, f.getName());
                    t.setType((short) (f.isDirectory() ? FtpFile.DIRECTORY : FtpFile.FILE));
                    children.add(child(job, FileEntry.fromFile(f), t));
                }
                queue.submitChildren(job, children.toArray());
                return;
            }
            try (InputStream in = new FileInputStream(source)) {
                ci.upload(in, target, counter(job));
            }
            // The remote entry's size is set from the local file once the upload has returned.
            target.setSize(source.length());
            if (job.isMove() && !source.delete()) {
                throw new IOException("Uploaded, but the source could not be deleted: " + source);
            }
            queue.finish(job, false, null);
        }

        private void copyLocal(TransferJob job) throws ListingException, IOException {
            File source = new File(job.sourceSite.getPath());
            // an entry of an archive is read out of it; a folder of the archive reads as null
            InputStream entry = job.sourceSite.isArchive() ? ((ArchiveFile) job.sourceSite).open() : null;
            // A folder is either an archive entry that opened as null or a local directory; either
            // one is listed and split into child items.
            if (job.sourceSite.isArchive() ? entry == null : source.isDirectory()) {
                FileEntry[] files = job.sourceSite.isArchive() ? ((ArchiveFile) job.sourceSite).list() : list(source);
                FileEntry target = job.targetSite;
                // Inside an archive no folder is made; each child entry is resolved by its name
                // and whether it is a directory.
                if (!target.isArchive()) {
                    File dir = new File(target.getPath());
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create the folder " + dir);
                    }
                }
                List<TransferJob> children = new ArrayList<TransferJob>();
                for (FileEntry f : files) {
                    FileEntry t = target.isArchive() ? ArchiveFile.resolveEntry((ArchiveFile) target, f.getName(), f.isDirectory())
                            : FileEntry.fromFile(new File(target.getPath(), f.getName()));
                    children.add(child(job, f, t));
                }
                queue.submitChildren(job, children.toArray());
                return;
            }
            // The archive entry's stream is used when there is one, and try-with-resources closes
            // whichever stream is used.
            try (InputStream in = entry != null ? entry : new FileInputStream(source)) {
                if (job.targetSite.isArchive()) {
                    ((ArchiveFile) job.targetSite).write(in, counter(job));
                } else {
                    try (OutputStream out = new FileOutputStream(job.targetSite.getPath())) {
                        copy(in, out, counter(job));
                    }
                    // The copy gets the source's modification time; archive targets are left to
                    // ArchiveFile.write.
                    new File(job.targetSite.getPath()).setLastModified(job.sourceSite.getModifiedDate().getTime());
                }
            }
            if (job.isMove() && !source.delete()) {
                throw new IOException("Copied, but the source could not be deleted: " + source);
            }
            queue.finish(job, false, null);
        }

        /**
         * The entries of a local folder.
         */
        private FileEntry[] list(File folder) throws IOException {
            File[] files = folder.listFiles();
            if (files == null) {
                throw new IOException("Cannot list the folder " + folder);
            }
            FileEntry[] rc = new FileEntry[files.length];
            for (int i = 0; i < files.length; i++) {
                rc[i] = FileEntry.fromFile(files[i]);
            }
            return rc;
        }

        private void copy(InputStream in, OutputStream out, FtpSession.ProgressCounter progress) throws IOException {
            byte[] buffer = new byte[32768];
            // Reads until read returns -1 at end of stream. Each chunk is reported to progress,
            // which throws AbortSignal once the item is aborted.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
                progress.add(n);
            }
        }

        /**
         * Counts the bytes into the job's progress; aborts a local copy when asked to.
         */
        private FtpSession.ProgressCounter counter(final TransferJob job) {
            return new FtpSession.ProgressCounter() {
                // total is the running byte count and goes whole to addProgress, not chunk by
                // chunk; shown is when the queue was last told.
                long total = 0;
                long shown = 0;

                public void add(long bytes) {
                    // Checked on every chunk, so any copy that reports through this counter stops
                    // at its next chunk after abortCurrent.
                    if (aborted) {
                        throw new AbortSignal();
                    }
                    total += bytes;
                    job.addProgress(total);
                    long now = System.currentTimeMillis();
                    // The queue hears of progress at most about every 300 ms. The first chunk
                    // always notifies because shown starts at 0; then chunks 100 and 250 ms after
                    // it are skipped, and one at 350 ms notifies.
                    if (now - shown > 300) {
                        shown = now;
                        queue.itemChanged(job);
                    }
                }
            };
        }

        /**
         * One item for an entry of a folder item, with the folder item's hosts and options.
         */
        private TransferJob child(TransferJob parent, FileEntry source, FileEntry target) {
            // The child takes from the parent only its hosts, its overwrite policy and its move
            // flag.
            TransferJob c = new TransferJob();
            c.sourceSite = source;
            c.targetSite = target;
            c.sourceHost = parent.sourceHost;
            c.targetHost = parent.targetHost;
            c.overwritePolicy = parent.overwritePolicy;
            c.setMove(parent.isMove());
            return c;
        }

        /**
         * The queue's connection to the site of entry, opened on first use.
         */
        private ConnectionInfo session(FtpFile entry, FolderHandle folder) throws FtpException {
            // An aborted item gets no connection, so an abort between steps still ends it with
            // FtpAbortException.
            if (aborted) {
                throw new FtpAbortException("Transfer aborted");
            }
            String key = entry.getSite().getKey();
            // Connections are shared by site key, so items on one site reuse one session.
            ConnectionInfo ci = sessions.get(key);
            if (ci == null) {
                ci = FtpSession.open(entry, folder);
                sessions.put(key, ci);
            }
            ci.active = true;
            // Each use points the connection's log at the current item's folder handle and records
            // it as session, for abort and drop.
            ci.listener = SiteRegistry.getInstance().logFor(folder);
            session = ci;
            return ci;
        }

        private void dropSession(ConnectionInfo ci) {
            if (ci == null) {
                return;
            }
            // Removes every cache entry that holds this connection, compared by identity, so the
            // next item on that site opens a new one.
            for (Iterator<ConnectionInfo> it = sessions.values().iterator(); it.hasNext();) {
                if (it.next() == ci) {
                    it.remove();
                }
            }
            ci.disconnect();
        }

        private void closeSessions() {
            // Disconnects each cached connection and empties the cache; called while the queue is
            // not running and when the runner ends.
            for (ConnectionInfo ci : sessions.values()) {
                ci.disconnect();
            }
            sessions.clear();
        }
    }

    /**
     * Thrown from a progress count to end a copy that was aborted.
     */
    private static final class AbortSignal extends RuntimeException {
        /**
         * Unchecked, so it can leave ProgressCounter.add and the stream code around it; runItem
         * catches it together with FtpAbortException.
         */
        AbortSignal() {
            super("Transfer aborted");
        }
    }
}
