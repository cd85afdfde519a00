package unnamed;

import java.io.File;

/**
 * A chooser filter for the files of one extension.
 */
public final class FileFilter extends javax.swing.filechooser.FileFilter {
    private String extension = "";
    private String description = "";

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description + " (*." + extension + ")";
    }
}
