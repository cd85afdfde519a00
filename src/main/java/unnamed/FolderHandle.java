package unnamed;

/**
 * A folder panel: the side it stands on tags its log lines.
 */
public interface FolderHandle {

	boolean isLeftPanel();
}
