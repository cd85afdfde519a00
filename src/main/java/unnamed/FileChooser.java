package unnamed;

import javax.swing.JFileChooser;

/**
 * The file chooser of the queue's load and save.
 */
public final class FileChooser extends JFileChooser {

    public void addFilter(FileFilter filter) {
        addChoosableFileFilter(filter);
        setFileFilter(filter);
    }
}
