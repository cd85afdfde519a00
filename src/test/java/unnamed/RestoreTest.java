package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Jobs 29 and 30: restoring archived S3 objects and downloading them, the retrieve tier, and the
 * rules the restore items run by.
 */
public class RestoreTest {

	private static final long H = 3600 * 1000L;

	@Test
	public void restoreDialogQueuesRestoresThatArePolledAndDownloaded() throws Exception {
		AwsFixture aws = new AwsFixture();
		aws.object("archive/old/a.dat", "cold", "GLACIER");
		aws.object("archive/b.dat", "deep", "DEEP_ARCHIVE");
		aws.object("archive/c.txt", "std", null);
		SessionTask panel = aws.open("s3://KEY:SECRET@s3.amazonaws.com/archive");
		AwsFixture.waitForNames(panel, "[old, b.dat, c.txt]");
		AwsFixture.menu(panel, "Restore...", "old", "b.dat", "c.txt");
		final RestoreDialog dialog = AwsFixture.showing(RestoreDialog.class);
		final JTable table = AwsFixture.find(dialog, JTable.class);
		FtpFixture.waitFor(() -> table.getRowCount() == 3 && summary(dialog).startsWith("Restore 2 of 3 file(s)"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++)
					if (table.getValueAt(i, 0).toString().endsWith("b.dat"))
						table.setRowSelectionInterval(i, i);
				dialog.removeAction.actionPerformed(null);
			}
		});
		assertTrue(summary(dialog), summary(dialog).startsWith("Restore 1 of 2 file(s), 4 B of 7 B"));
		AwsFixture.press("Restore and Download");
		final TaskCallback queue = SiteRegistry.getInstance().queuePanel.queueModel;
		FtpFixture.waitFor(() -> queue.getRowCount() == 2);
		final GlacierRestoreSettings restore = (GlacierRestoreSettings) queue.getItem(0);
		assertEquals("/archive/old/a.dat 2 0", restore.sourceSite.getPath() + " " + restore.restoreDays + " " + restore.tier);
		SiteRegistry.getInstance().queuePanel.startQueue();
		FtpFixture.waitFor(() -> restore.restoreType == 2 && queue.getRowCount() == 1);
		assertEquals("std", new String(Files.readAllBytes(new File(aws.local, "c.txt").toPath())));
		assertEquals("Standard", aws.props("s3meta/archive/objects/old/a.dat.properties").getProperty("restore-tier"));
		Thread.sleep(1000);
		// as if the hours had passed that a Standard restore takes
		restore.jobDate = restore.lastCheckDate = new Date(System.currentTimeMillis() - 10 * H);
		FtpFixture.waitFor(() -> queue.getRowCount() == 0);
		assertEquals("cold", new String(Files.readAllBytes(new File(aws.local, "old/a.dat").toPath())));
	}

	private static String summary(RestoreDialog dialog) {
		String texts = AwsFixture.texts(dialog);
		return texts.substring(texts.lastIndexOf("Restore "));
	}
}
