package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The queue: the TransferJob items in their order, shown as the queue table's rows with the columns
 * of SiteRegistry.queueColumnNames, and the tasks that link split jobs to their children. The
 * runner (QueueManager) takes its next item here and reports results back through finish and
 * submitChildren. Queue files hold one item a line: status, offset, source, target and the job's
 * options string, each task on the line after its linked job.
 */
public class TaskCallback extends AbstractTableModel {
    static Log log = LogFactory.getLog(TaskCallback.class);

    /**
     * Taken once when the class loads, so every call in one run returns the same value.
     */
    private static final long STARTED = System.currentTimeMillis();
    /**
     * Must be the first line of a queue file; loadFrom rejects a file without it.
     */
    private static final String FILE_HEADER = "#queue 1";

    public final List<TransferJob> items = new ArrayList<TransferJob>();
    public final TaskRegistry registry = new TaskRegistry();
    /** the same registry, as the handlers hand it their child jobs */
    public final TaskRegistry dispatcher = registry;

    private final QueuePanel panel;
    /** the items that the last loadFrom left out: their site is not open in this run */
    int leftOut = 0;

    public TaskCallback(QueuePanel panel) {
        this.panel = panel;
    }

    /**
     * This run's time stamp, which names its recovery file.
     */
    public static long timestamp() {
        return STARTED;
    }

    /**
     * The tasks: groups of child jobs, each linked to the job they were split from.
     */
    public final class TaskRegistry {
        /**
         * Insertion order is kept, so saveTo writes the tasks of one job in the order they were
         * registered.
         */
        private final Map<Integer, TaskJob> tasks = new LinkedHashMap<Integer, TaskJob>();
        /**
         * Ids start at 1 and only grow, so enqueue never hands out an id twice in one run.
         */
        private int nextId = 1;

        public TaskJob findTask(Integer id) {
            // Locks the queue, not the registry, so tasks and items are read under the same
            // monitor as the queue's synchronized methods.
            synchronized (TaskCallback.this) {
                return id == null ? null : tasks.get(id);
            }
        }

        /**
         * A task with a strong dependency is blocked once one of its children failed.
         */
        public boolean isBlocked(Integer id) {
            synchronized (TaskCallback.this) {
                TaskJob task = findTask(id);
                // A task with no failed child left in the queue is not blocked, and a null or
                // unknown id never is.
                return task != null && task.strongDependency && countChildren(task, true) > 0;
            }
        }

        /**
         * Makes the children one task of parent: they carry its id, and parent waits for them.
         */
        public void enqueue(TransferJob parent, List<TransferJob> children, boolean strongDependency) {
            synchronized (TaskCallback.this) {
                TaskJob task = new TaskJob();
                task.taskId = Integer.valueOf(nextId++);
                task.linkedJob = parent;
                task.strongDependency = strongDependency;
                tasks.put(task.taskId, task);
                for (TransferJob child : children) {
                    // The children are only tagged here; this does not add them to items.
                    child.taskId = task.taskId;
                }
            }
        }

        /**
         * Registers a task read from a file; its id is kept unless the queue uses it already.
         */
        private void add(TaskJob task) {
            // Called under the queue lock from loadFrom. Example: the queue holds tasks 1 and 2,
            // so nextId is 3; a file task with id 2 becomes 3 and nextId 4, and one with id 7
            // keeps 7 and nextId becomes 8.
            if (task.taskId == null || tasks.containsKey(task.taskId)) {
                task.taskId = Integer.valueOf(nextId);
            }
            // Keeps nextId above every id in use, so a later enqueue cannot collide with a loaded
            // id.
            nextId = Math.max(nextId, task.taskId.intValue() + 1);
            tasks.put(task.taskId, task);
        }

        private List<TaskJob> tasksOf(TransferJob parent) {
            List<TaskJob> rc = new ArrayList<TaskJob>();
            for (TaskJob task : tasks.values()) {
                // Compared by identity: only this very job object matches, not an equal one.
                if (task.linkedJob == parent) {
                    rc.add(task);
                }
            }
            return rc;
        }

        private void removeTasksOf(TransferJob parent) {
            for (Iterator<TaskJob> it = tasks.values().iterator(); it.hasNext();) {
                if (it.next().linkedJob == parent) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The children of task still in the queue: the failed ones, or the others.
     */
    private int countChildren(TaskJob task, boolean failed) {
        // Callers hold the queue lock. Done children leave items in finish, so with failed false
        // this counts the children not yet done or failed. An item without a task id never
        // matches.
        int n = 0;
        for (TransferJob item : items) {
            if (task.taskId.equals(item.taskId) && (item.status == TransferJob.STATUS_FAIL) == failed) {
                n++;
            }
        }
        return n;
    }

    /**
     * Whether job was split into tasks already; the runner then does its last step.
     */
    public final synchronized boolean isSplit(TransferJob job) {
        return !registry.tasksOf(job).isEmpty();
    }

    /**
     * The first queued item that may start now, claimed for the runner, or null. An item waits
     * for its schedule and for the children of its tasks; with a strong dependency a failed child
     * fails it.
     */
    public final synchronized TransferJob nextItem(long now, Map<TransferJob, Long> notBefore) {
        // Items are tried in queue order, so the first eligible row wins.
        for (TransferJob item : items) {
            if (item.status != TransferJob.STATUS_QUEUING || item.isRunning()) {
                continue;
            }
            TransferSchedule schedule = item.getSchedule();
            if (schedule != null && schedule.startTime > now) {
                continue;
            }
            // notBefore holds per-item earliest start times; an item missing from it may start at
            // once.
            Long wait = notBefore.get(item);
            if (wait != null && wait.longValue() > now) {
                continue;
            }
            // Waiting wins over failing: an item with a strong task that has a failed child still
            // waits while another of its tasks has children pending. A plain task's failed
            // children neither hold the item back nor fail it.
            boolean waiting = false;
            boolean failed = false;
            for (TaskJob task : registry.tasksOf(item)) {
                // The other children of a strong task with a failed child are blocked: none left to wait for.
                if (task.strongDependency && countChildren(task, true) > 0) {
                    failed = true;
                } else {
                    waiting |= countChildren(task, false) > 0;
                }
            }
            if (waiting) {
                continue;
            }
            if (failed) {
                // The failed item is not returned; the loop goes on to the next row.
                item.status = TransferJob.STATUS_FAIL;
                item.errorMessage = "A child item failed";
                itemChanged(item);
                continue;
            }
            // tryStart runs under the queue lock; when it refuses the item, the next row is tried.
            if (!item.tryStart(true, now)) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Whether any item is running, or queued or scheduled and not blocked.
     */
    public final synchronized boolean hasPendingItems() {
        for (TransferJob item : items) {
            // && binds before ||, so a running item counts even when its task is blocked.
            if (item.status == TransferJob.STATUS_QUEUING && !registry.isBlocked(item.taskId) || item.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public final void addItems(Object[] newItems) {
        synchronized (this) {
            for (int i = 0; i < newItems.length; i++) {
                // Null entries are skipped; a non-TransferJob fails the cast after the earlier
                // entries were added.
                if (newItems[i] != null) {
                    items.add((TransferJob) newItems[i]);
                }
            }
        }
        // Called after the lock is released; it posts the table update and wakes the runner.
        changed();
    }

    /**
     * Queues a metadata item (type 9) for each request of a panel: its entry, with the request's
     * metadata and parameters, into each object below it when recursive.
     */
    public final void enqueue(List<TransferRequest> requests) {
        List<TransferJob> added = new ArrayList<TransferJob>(requests.size());
        for (TransferRequest request : requests) {
            MetadataTransferJob job = new MetadataTransferJob();
            // The request's entry is both source and file of the metadata item.
            job.sourceSite = request.file;
            job.file = request.file;
            job.sourceHost = request.host;
            job.metadata.putAll(request.meta);
            job.params.putAll(request.params);
            job.recursive = request.recursive;
            added.add(job);
        }
        addItems(added.toArray());
    }

    /**
     * Items handed over by the restore dialog.
     */
    public final void onResult(Object[] results) {
        addItems(results);
    }

    /**
     * Puts children in parent's place; parent itself comes back only when it is among them.
     */
    public final void submitChildren(TransferJob parent, Object[] children) {
        synchronized (this) {
            // Example: items A, P, B with children c1, c2 give A, c1, c2, B. A parent no longer in
            // the queue gets its children appended at the end.
            int index = items.indexOf(parent);
            if (index < 0) {
                index = items.size();
            } else {
                // Tasks linked to parent stay registered, so isSplit reports it as split if it
                // comes back among the children.
                items.remove(index);
            }
            for (int i = 0; i < children.length; i++) {
                items.add(index + i, (TransferJob) children[i]);
            }
        }
        changed();
    }

    /**
     * Completes item by replacing it with the children its work was split into.
     */
    public final void complete(TransferJob item, Object[] children) {
        submitChildren(item, children);
    }

    public final void complete(TransferJob item, boolean failed, TaskResult result) {
        finish(item, failed, result);
    }

    /**
     * Ends item: a failed one stays in the queue as Failed; a done one leaves the queue, with its
     * tasks, and its line is added to the transfer log.
     */
    public final void finish(TransferJob item, boolean failed, TaskResult result) {
        // A failed item keeps its place and retry count; only its row is repainted, with no
        // autosave or wake-up.
        if (failed) {
            item.status = TransferJob.STATUS_FAIL;
            itemChanged(item);
            return;
        }
        // Logged before the schedule check, so every run of a repeating item gets its own log
        // line; a null line logs nothing.
        String line = item.toCsvLine(result);
        if (line != null) {
            appendToLog(line);
        }
        TransferSchedule schedule = item.getSchedule();
        if (schedule != null && schedule.advance(System.currentTimeMillis())) {
            // A repeating item waits in the queue for its next start.
            item.status = TransferJob.STATUS_QUEUING;
            item.retryCount = 0;
            changed();
            return;
        }
        item.status = TransferJob.STATUS_SUCCESS;
        synchronized (this) {
            items.remove(item);
            // Children still carrying the ids of these tasks find no task after this, so isBlocked
            // is false for them.
            registry.removeTasksOf(item);
        }
        changed();
    }

    /**
     * Static synchronized: appends are serialized on the class, apart from the queue lock.
     */
    private static synchronized void appendToLog(String line) {
        File file = AppPaths.getTransferLog();
        // Checked before opening, since opening in append mode creates the file; the CSV header
        // goes only into a new file.
        boolean exists = file.exists();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            if (!exists) {
                out.write(TransferJob.getCsvHeader() + System.lineSeparator());
            }
            out.write(line + System.lineSeparator());
        } catch (IOException e) {
            // A failed log write is only logged; the item still finishes.
            log.error("Transfer log: " + e.getMessage(), e);
        }
    }

    /**
     * Changes the status of the selected rows that have status from.
     */
    public final void changeStatus(int[] rows, short from, short to) {
        synchronized (this) {
            for (int i = 0; i < rows.length; i++) {
                // Rows past the end are ignored, as the selection may be older than the queue.
                if (rows[i] < items.size()) {
                    setStatus(items.get(rows[i]), from, to);
                }
            }
        }
        changed();
    }

    public final void changeAllStatus(short from, short to) {
        synchronized (this) {
            for (TransferJob item : items) {
                setStatus(item, from, to);
            }
        }
        changed();
    }

    private void setStatus(TransferJob item, short from, short to) {
        // A running item is never changed; one not in state from is left as it is.
        if (item.status != from || item.isRunning()) {
            return;
        }
        item.status = to;
        // Requeuing clears the retry count and the last error.
        if (to == TransferJob.STATUS_QUEUING) {
            item.retryCount = 0;
            item.errorMessage = "";
        }
    }

    /**
     * Moves the selected rows: how 0 up, 1 down, 2 to the top, 3 to the bottom. The moved rows stay
     * selected.
     */
    public final void moveItems(int[] rows, int how) {
        // Sorted so moved keeps the table order, which the moves below rely on.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<TransferJob> moved = new ArrayList<TransferJob>();
        synchronized (this) {
            for (int i = 0; i < sorted.length; i++) {
                if (sorted[i] < items.size()) {
                    moved.add(items.get(sorted[i]));
                }
            }
            if (moved.isEmpty()) {
                return;
            }
            switch (how) {
            case 0:
                // Top to bottom: an item whose upper neighbour is moved too stays put, so a
                // selected block at the top holds together. Example: rows 0, 1 and 3 leave 0 and 1
                // where they are and swap 3 into row 2.
                for (TransferJob item : moved) {
                    int index = items.indexOf(item);
                    if (index > 0 && !moved.contains(items.get(index - 1))) {
                        items.set(index, items.get(index - 1));
                        items.set(index - 1, item);
                    }
                }
                break;
            case 1:
                // Bottom to top, for the same reason as moving up.
                for (int i = moved.size() - 1; i >= 0; i--) {
                    TransferJob item = moved.get(i);
                    int index = items.indexOf(item);
                    if (index < items.size() - 1 && !moved.contains(items.get(index + 1))) {
                        items.set(index, items.get(index + 1));
                        items.set(index + 1, item);
                    }
                }
                break;
            case 2:
                // moved keeps table order, so the block lands at the top in that order.
                items.removeAll(moved);
                items.addAll(0, moved);
                break;
            case 3:
                items.removeAll(moved);
                items.addAll(moved);
                break;
            default:
                // Thrown under the lock before anything moved; the queue is unchanged.
                throw new IllegalArgumentException("Unknown move: " + how);
            }
        }
        changed();
        // Posted after changed(), whose fireTableDataChanged makes JTable clear the selection, so
        // the rows are selected again after that. Each row is looked up at run time, as the queue
        // may have changed meanwhile.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ListSelectionModel selection = panel.queueTable.getSelectionModel();
                selection.clearSelection();
                synchronized (TaskCallback.this) {
                    for (TransferJob item : moved) {
                        int index = items.indexOf(item);
                        if (index >= 0) {
                            selection.addSelectionInterval(index, index);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes the selected rows; an item that is running is aborted first.
     */
    public final void removeItems(int[] rows) {
        List<TransferJob> removed = new ArrayList<TransferJob>();
        // Rows become items under the lock; an item already gone when remove runs is simply not
        // found.
        synchronized (this) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] < items.size()) {
                    removed.add(items.get(rows[i]));
                }
            }
        }
        remove(removed);
    }

    public final void removeItemsWithStatus(int status) {
        List<TransferJob> removed = new ArrayList<TransferJob>();
        synchronized (this) {
            for (TransferJob item : items) {
                if (item.status == status) {
                    removed.add(item);
                }
            }
        }
        remove(removed);
    }

    public final void clearAll() {
        List<TransferJob> removed;
        synchronized (this) {
            removed = new ArrayList<TransferJob>(items);
        }
        remove(removed);
    }

    private void remove(List<TransferJob> removed) {
        synchronized (this) {
            for (TransferJob item : removed) {
                // A running item is marked failed and its runner aborted through its thread index
                // before it leaves the queue.
                if (item.isRunning()) {
                    item.status = TransferJob.STATUS_FAIL;
                    panel.queueManager.updateItem(item.threadIndex, QueueManager.ABORT_ITEM, true);
                }
                items.remove(item);
                // Its tasks go with it.
                registry.removeTasksOf(item);
            }
        }
        changed();
    }

    /**
     * Writes the items, with their tasks, to file.
     */
    public final void saveTo(FileEntry file) throws IOException {
        List<TransferJob> copy;
        List<TaskJob> tasks;
        // Snapshots under the lock; the file is written without holding it.
        synchronized (this) {
            copy = new ArrayList<TransferJob>(items);
            tasks = new ArrayList<TaskJob>(registry.tasks.values());
        }
        // Written to a .part file first, so a failed write leaves the previous queue file in
        // place.
        File tmp = new File(file.getPath() + ".part");
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
            out.println(FILE_HEADER);
            for (TransferJob item : copy) {
                out.println(toLine(item));
                // Each task line follows its linked job; a task whose job is not in the queue is
                // not written.
                for (TaskJob task : tasks) {
                    if (task.linkedJob == item) {
                        out.println(toLine(task));
                    }
                }
            }
            // PrintWriter does not throw on write errors, so they are checked here.
            if (out.checkError()) {
                throw new IOException("Failed to write " + tmp);
            }
        }
        File target = new File(file.getPath());
        // The old file is deleted first because renameTo may not replace an existing file; failing
        // to delete it or to rename is an error.
        if (target.exists() && !target.delete() || !tmp.renameTo(target)) {
            throw new IOException("Failed to write " + target);
        }
    }

    private static String toLine(TransferJob item) {
        // A transferring item is saved as queuing so it starts again on load; transferredBytes is
        // kept as its offset.
        short status = item.status == TransferJob.STATUS_TRANSFERING ? TransferJob.STATUS_QUEUING : item.status;
        FileEntry source = item.sourceSite;
        if (source == null && item instanceof MetadataTransferJob) {
            source = (FileEntry) ((MetadataTransferJob) item).file;
        }
        // The options string is last so loadFrom's split with limit 5 leaves any tab in it intact.
        return status + "\t" + item.transferredBytes + "\t" + entryToText(source) + "\t"
                + entryToText(item.targetSite) + "\t" + item.toOptionsString();
    }

    private static String entryToText(FileEntry entry) {
        if (entry == null) {
            return "-";
        }
        if (entry instanceof FtpFile) {
            FtpFile f = (FtpFile) entry;
            // The path is last so a | in it survives the split with limit 5, e.g.
            // "R|k|1|2048|/a|b" gives path "/a|b".
            return "R|" + f.getSite().getKey() + "|" + f.getType() + "|" + f.getSize() + "|" + f.getPath();
        }
        if (entry instanceof ArchiveFile) {
            return "A|" + entry.getPath();
        }
        return "L|" + entry.getPath();
    }

    private static FileEntry textToEntry(String text) throws IOException {
        if (text.equals("-")) {
            return null;
        }
        if (text.startsWith("L|")) {
            return FileEntry.fromPath(text.substring(2));
        }
        if (text.startsWith("A|")) {
            return ArchiveFile.fromText(text.substring(2));
        }
        String[] parts = text.split("\\|", 5);
        // Anything but "-", L|, A|, or R| with five parts is rejected.
        if (!parts[0].equals("R") || parts.length != 5) {
            throw new IOException("Not an entry: " + text);
        }
        FtpSite site = SiteRegistry.getInstance().getSite(parts[1]);
        if (site == null) {
            // An unknown site raises IOException, which loadFrom turns into a left-out item.
            throw new IOException("Unknown site " + parts[1]);
        }
        FtpFile f = FtpFile.forSite(site, parts[4]);
        // An unreadable type or size becomes 0.
        f.setType(OptionParser.parseShort(parts[2], (short) 0));
        f.setSize(OptionParser.parseLong(parts[3], 0L));
        return f;
    }

    /**
     * Reads the items of a queue file into the queue; without append the queue is emptied first.
     * Items of sites this run does not know are left out and shown in the log.
     */
    public final void loadFrom(FileEntry file, boolean append) throws IOException {
        leftOut = 0;
        List<TransferJob> loaded = new ArrayList<TransferJob>();
        List<TaskJob> tasks = new ArrayList<TaskJob>();
        // The whole file is read before the queue is touched, so a bad header, malformed line or
        // read error leaves the queue unchanged.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file.getPath()), StandardCharsets.UTF_8))) {
            String header = in.readLine();
            if (!FILE_HEADER.equals(header)) {
                throw new IOException(file.getPath() + " is not a queue file");
            }
            TransferJob last = null;
            int lineNo = 1;
            for (String line; (line = in.readLine()) != null;) {
                lineNo++;
                if (line.length() == 0) {
                    continue;
                }
                String[] f = line.split("\t", 5);
                if (f.length != 5) {
                    throw new IOException(file.getPath() + ":" + lineNo + ": malformed line");
                }
                TransferJob job;
                try {
                    job = TransferJob.create(OptionParser.parseShort(f[0], TransferJob.STATUS_QUEUING), textToEntry(f[2]),
                            textToEntry(f[3]), OptionParser.parseLong(f[1], 0L), f[4]);
                } catch (IOException e) {
                    // Only an IOException while building the item leaves it out; reading goes on
                    // with the next line.
                    SiteRegistry.getInstance().getStatusPanel((FolderHandle) null)
                            .showError(file.getPath() + ":" + lineNo + ": " + e.getMessage() + "; item left out");
                    leftOut++;
                    continue;
                }
                // A task links to the last job read before it; one before any job gets null.
                if (job instanceof TaskJob) {
                    ((TaskJob) job).linkedJob = last;
                    tasks.add((TaskJob) job);
                } else {
                    // toLine saved the file as the source, so it is restored from there.
                    if (job instanceof MetadataTransferJob && ((MetadataTransferJob) job).file == null) {
                        ((MetadataTransferJob) job).file = job.sourceSite;
                    }
                    loaded.add(job);
                    last = job;
                }
            }
        }
        synchronized (this) {
            if (!append) {
                items.clear();
                // Without append the tasks go too, so the file's ids are kept unless they repeat.
                registry.tasks.clear();
            }
            // A task id of the file that the queue uses already is given a new number.
            Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
            for (TaskJob task : tasks) {
                Integer old = task.taskId;
                registry.add(task);
                if (old != null) {
                    ids.put(old, task.taskId);
                }
            }
            // A task id that no task in the file carries becomes null, which drops the link.
            for (TransferJob job : loaded) {
                if (job.taskId != null) {
                    job.taskId = ids.get(job.taskId);
                }
            }
            items.addAll(loaded);
        }
        changed();
    }

    /**
     * The table shows the change, the runner looks for work, and the recovery file is written
     * again while the program runs.
     */
    final void changed() {
        // Auto-save only while the application reports running.
        if (ApplicationState.current().running) {
            panel.autoSaveQueue(true);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableDataChanged();
                panel.refreshActionStates();
            }
        });
        // queueManager may be null before the runner exists.
        if (panel.queueManager != null) {
            panel.queueManager.wake();
        }
    }

    final void itemChanged(final TransferJob item) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int row;
                // The row is looked up when the event runs, as the item may have moved or left; a
                // gone item fires nothing.
                synchronized (TaskCallback.this) {
                    row = items.indexOf(item);
                }
                if (row >= 0) {
                    fireTableRowsUpdated(row, row);
                }
            }
        });
    }

    public final synchronized TransferJob getItem(int row) {
        // Out-of-range rows give null, so a stale row shows empty cells.
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    @Override
    public synchronized int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return SiteRegistry.queueColumnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return MessageTranslator.translate(SiteRegistry.queueColumnNames[column]);
    }

    /**
     * Columns: #, direction, source, target, size, progress, status, source site, target site,
     * retries, error.
     */
    @Override
    public Object getValueAt(int row, int column) {
        TransferJob item = getItem(row);
        if (item == null) {
            return null;
        }
        FileEntry source = item.sourceSite;
        if (source == null && item instanceof MetadataTransferJob) {
            source = (FileEntry) ((MetadataTransferJob) item).file;
        }
        switch (column) {
        case 0:
            // The first column is the 1-based position.
            return String.valueOf(row + 1);
        case 1:
            return directionName(item);
        case 2:
            return source == null ? "" : source.getPath();
        case 3:
            return item.targetSite == null ? "" : item.targetSite.getPath();
        case 4:
            long length = item.getLength(this);
            // A negative length means unknown and shows blank.
            return length < 0 ? "" : SizeFormatter.format(length);
        case 5:
            if (item.status != TransferJob.STATUS_TRANSFERING) {
                return "";
            }
            // Example: a ratio of 0.256 shows "26%".
            return Math.round(item.getProgressRatio(this) * 100) + "%";
        case 6:
            return item.getStatusText();
        case 7:
            return source == null || source.getSite() == null ? "" : source.getSite().getDisplayName();
        case 8:
            return item.targetSite == null || item.targetSite.getSite() == null ? "" : item.targetSite.getSite().getDisplayName();
        case 9:
            return String.valueOf(item.retryCount);
        case 10:
            return item.errorMessage;
        default:
            return null;
        }
    }

    private static String directionName(TransferJob item) {
        // A move shows as Move whatever its direction.
        if (item.extensionType == TransferJob.EXTENSION_TYPE_MOVE_TO) {
            return MessageTranslator.translate("Move");
        }
        switch (item.getDirection()) {
        case TransferJob.DIRECTION_DOWNLOAD:
            return MessageTranslator.translate("Download");
        case TransferJob.DIRECTION_UPLOAD:
            return MessageTranslator.translate("Upload");
        case TransferJob.DIRECTION_LOCAL:
            return MessageTranslator.translate("Local");
        case TransferJob.DIRECTION_FXP:
            return MessageTranslator.translate("FXP");
        case TransferJob.DIRECTION_SYNC:
            return MessageTranslator.translate("Sync");
        case TransferJob.DIRECTION_DELETE:
            return MessageTranslator.translate("Delete");
        case TransferJob.DIRECTION_CHMOD:
            return MessageTranslator.translate("CHMOD");
        case TransferJob.DIRECTION_METADATA:
            return MessageTranslator.translate("Metadata");
        case TransferJob.DIRECTION_SEND_COMMAND:
            return MessageTranslator.translate("Command");
        case TransferJob.DIRECTION_COMPUTE_CHECKSUM:
            return MessageTranslator.translate("Checksum");
        case TransferJob.DIRECTION_MAKE_DIR:
            return MessageTranslator.translate("MKDIR");
        case TransferJob.DIRECTION_MFMT:
            return MessageTranslator.translate("MFMT");
        case TransferJob.DIRECTION_RESTORE_OBJECT:
            return MessageTranslator.translate("Restore");
        default:
            return "?";
        }
    }
}
