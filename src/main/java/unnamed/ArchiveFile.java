package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A local zip archive, or an entry in one. An entry keeps the archive's path (so it is an
 * archive too) and its own name inside, shown as "archive.zip!/name".
 */
public class ArchiveFile extends FileEntry {

    /**
     * Separates the archive's path from the entry name, as in "a.zip!/dir/f.txt".
     */
    private static final String SEPARATOR = "!/";

    /** the entry's name inside the archive, null for the archive itself */
    private String entryName = null;

    /**
     * The entry named name in archive, or in the folder entry archive stands for.
     */
    public static ArchiveFile resolveEntry(ArchiveFile archive, String name, boolean directory) {
        // Nothing is read from the archive here, so the entry need not exist yet, as write
        // requires.
        ArchiveFile rc = new ArchiveFile();
        rc.path = archive.path;
        rc.resolved = true;
        // A nested name: an entry "a" and the name "b" give "a/b".
        rc.entryName = archive.entryName == null ? name : archive.entryName + "/" + name;
        return rc;
    }

    /**
     * The entry a queue file names by getPath().
     */
    static FileEntry fromText(String text) {
        // The first "!/" splits the text, so "x.zip!/a/b" gives entry "a/b" of x.zip. Text without
        // a separator, or whose prefix is not an archive, is returned as the plain entry.
        int sep = text.indexOf(SEPARATOR);
        FileEntry archive = FileEntry.fromPath(sep < 0 ? text : text.substring(0, sep));
        if (sep < 0 || !(archive instanceof ArchiveFile)) {
            return archive;
        }
        return resolveEntry((ArchiveFile) archive, text.substring(sep + SEPARATOR.length()), false);
    }

    @Override
    public String getName() {
        // The last segment of the name: "a/b/c.txt" gives "c.txt".
        return entryName == null ? super.getName() : entryName.substring(entryName.lastIndexOf('/') + 1);
    }

    @Override
    public String getPath() {
        return entryName == null ? path : path + SEPARATOR + entryName;
    }

    /**
     * An entry's size is its own, read from the archive; 0 when it is not there.
     */
    @Override
    public long getSize() {
        if (entryName == null) {
            return super.getSize();
        }
        // Each call opens the archive again. A read failure reads as 0, the same as a missing
        // entry.
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(entryName);
            // ZipEntry.getSize is -1 when the archive does not record the size.
            return entry == null ? 0 : entry.getSize();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The entries directly in this archive or folder entry, by name; none while the archive is
     * not there yet.
     */
    public final FileEntry[] list() throws IOException {
        Set<String> names = new TreeSet<String>();
        // When the archive file does not exist yet, the listing is empty rather than an error.
        if (new File(path).exists()) {
            String prefix = entryName == null ? "" : entryName + "/";
            try (ZipFile zip = new ZipFile(path)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    // Skips the folder's own entry, whose name is exactly the prefix.
                    if (name.startsWith(prefix) && name.length() > prefix.length()) {
                        String rest = name.substring(prefix.length());
                        // A deeper entry counts as its first segment, so "a/b/c" at the top gives
                        // "a". The TreeSet merges these duplicates and sorts the names.
                        names.add(rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/')));
                    }
                }
            }
        }
        List<FileEntry> rc = new ArrayList<FileEntry>();
        for (String name : names) {
            rc.add(resolveEntry(this, name, false));
        }
        return rc.toArray(new FileEntry[0]);
    }

    /**
     * Reads this entry out of the archive; null for a folder: the archive itself, an entry stored
     * as a folder, or a name that only has entries below it.
     */
    public final InputStream open() throws IOException {
        if (entryName == null) {
            return null;
        }
        // The zip stays open for the returned stream and is closed only when that stream is
        // closed, so the caller must close it.
        final ZipFile zip = new ZipFile(path);
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null || entry.isDirectory()) {
            zip.close();
            // A name with entries below it is a folder that has no entry of its own, so it gets
            // null. A name with nothing below it throws. list() reopens the archive after the
            // close above.
            if (entry == null && list().length == 0) {
                throw new FileNotFoundException(getPath());
            }
            return null;
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }

    /**
     * Writes in into this entry, creating the archive when it is not there; an entry of that name
     * is replaced.
     */
    public final void write(InputStream in, FtpSession.ProgressCounter progress) throws IOException {
        if (entryName == null) {
            // The archive itself cannot take data; only an entry can.
            throw new IOException("No entry of " + path + " named");
        }
        // "create" makes the archive when it is missing. The changes reach the file only when this
        // FileSystem is closed, after all progress has been counted.
        try (FileSystem zip = FileSystems.newFileSystem(Paths.get(path), Collections.singletonMap("create", "true"))) {
            Path entry = zip.getPath(entryName);
            if (entry.getParent() != null) {
                // Parent folders inside the zip must exist before the entry can be opened for
                // writing.
                Files.createDirectories(entry.getParent());
            }
            // With no options, newOutputStream creates or truncates the entry, which is how an
            // existing entry gets replaced.
            try (OutputStream out = Files.newOutputStream(entry)) {
                byte[] buffer = new byte[32768];
                // read blocks until it gets at least one byte or reaches the end, so only -1 ends
                // the loop.
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                    progress.add(n);
                }
            }
        }
    }
}
