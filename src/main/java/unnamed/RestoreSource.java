package unnamed;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * A walk over the selection that puts each file it meets into the restore dialog's list.
 */
public final class RestoreSource extends ListingOptions {

	private final SortedListModel<FileObject> files;

	public RestoreSource(SortedListModel<FileObject> files) {
		this.files = files;
	}

	@Override
	public void process(final FtpFile entry, TransferContext context) throws FtpException, IOException {
		// Folders are walked but not listed.
		if (!entry.isFile())
			return;
		// process can run off the event thread, so the list model is changed only on it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				files.add(entry);
			}
		});
	}
}
