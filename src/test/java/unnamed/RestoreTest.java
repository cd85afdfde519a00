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
 * Restoring archived S3 objects and downloading them, the retrieve tier, and the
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
		final QueuePanel panelOfQueue = SiteRegistry.getInstance().queuePanel;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				panelOfQueue.queueTable.selectAll();
				for (java.awt.Component c : panelOfQueue.popupMenu.getComponents())
					if (c instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) c).getText().equals("Change Glacier Retrieve Tier"))
						((javax.swing.JMenuItem) c).doClick();
			}
		});
		final TierDialog tiers = AwsFixture.showing(TierDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AwsFixture.find(tiers, javax.swing.JComboBox.class).setSelectedIndex(1);
			}
		});
		AwsFixture.press("OK");
		FtpFixture.waitFor(() -> !tiers.isShowing());
		assertTrue(AwsFixture.press("OK").contains("1 queue item(s) have been updated"));
		assertEquals(1, restore.tier);
		panelOfQueue.startQueue();
		FtpFixture.waitFor(() -> restore.jobStatus == 2 && queue.getRowCount() == 1);
		assertEquals("std", new String(Files.readAllBytes(new File(aws.local, "c.txt").toPath())));
		assertEquals("Expedited", aws.props("s3meta/archive/objects/old/a.dat.properties").getProperty("restore-tier"));
		final long requested = Long.parseLong(aws.props("s3meta/archive/objects/old/a.dat.properties").getProperty("restore-date"));
		FtpFixture.waitFor(() -> System.currentTimeMillis() > requested + 1000);
		// as if the minute had passed that an Expedited restore takes
		restore.jobDate = restore.lastCheckDate = new Date(System.currentTimeMillis() - 2 * 60 * 1000L);
		FtpFixture.waitFor(() -> queue.getRowCount() == 0);
		assertEquals("cold", new String(Files.readAllBytes(new File(aws.local, "old/a.dat").toPath())));
	}

	private static boolean due(String storageClass, int tier, long lastCheck, long t) {
		GlacierRestoreSettings g = new GlacierRestoreSettings();
		g.jobStatus = 2;
		g.storageClass = storageClass;
		g.tier = (short) tier;
		g.jobDate = new Date(0);
		g.lastCheckDate = lastCheck < 0 ? null : new Date(lastCheck);
		return g.tryStart(false, t);
	}

	@Test
	public void retrievalIsCheckedFromTheEarliestCompletionOfItsClassAndTierThenAtItsInterval() throws Exception {
		long m = 60 * 1000L;
		// class, tier, earliest completion in minutes after the request
		Object[][] earliest = { { "GLACIER", 1, 1L }, { "GLACIER", 0, 180L }, { "GLACIER", 2, 300L },
				{ "DEEP_ARCHIVE", 0, 540L }, { "DEEP_ARCHIVE", 2, 2160L } };
		for (Object[] e : earliest) {
			long at = (Long) e[2] * m;
			assertFalse(e[0] + " " + e[1], due((String) e[0], (Integer) e[1], -1, at - 1000));
			assertTrue(e[0] + " " + e[1], due((String) e[0], (Integer) e[1], -1, at + 1000));
		}
		// GLACIER Standard, expected 3h to 5h: from 4h on, every 30 minutes; after 6h likewise
		assertFalse(due("GLACIER", 0, 190 * m, 230 * m));
		assertTrue(due("GLACIER", 0, 190 * m, 250 * m));
		assertFalse(due("GLACIER", 0, 240 * m, 250 * m));
		assertFalse(due("GLACIER", 0, 420 * m, 440 * m));
		assertTrue(due("GLACIER", 0, 420 * m, 451 * m));
		// DEEP_ARCHIVE Standard every hour, Bulk every two
		assertFalse(due("DEEP_ARCHIVE", 0, 420 * m, 451 * m));
		assertTrue(due("DEEP_ARCHIVE", 0, 420 * m, 481 * m));
		assertFalse(due("DEEP_ARCHIVE", 2, 900 * m, 1000 * m));
		assertTrue(due("DEEP_ARCHIVE", 2, 900 * m, 1021 * m));
	}

	private static GlacierRestoreSettings sized(long bytes) {
		GlacierRestoreSettings g = new GlacierRestoreSettings();
		g.sourceSite = FtpFile.create((short) FtpFile.FILE, null, "/b/k", bytes, null);
		return g;
	}

	@Test
	public void restoreQuotaHoldsJobsPastTheWindowAndFourWindowsAPeriod() throws Exception {
		AppSettings settings = AppSettings.getInstance();
		settings.glacierQuotaEnabled = true;
		settings.glacierQuotaWindowMb = 1;
		try {
			long t = System.currentTimeMillis() + 1000 * H;
			long kb = 1024;
			GlacierRestoreSettings a = sized(600 * kb);
			assertTrue(a.tryStart(false, t));
			a.chargeQuota();
			assertFalse(sized(600 * kb).tryStart(false, t + 1000));
			assertTrue(sized(300 * kb).tryStart(false, t + 1000));
			GlacierRestoreSettings big = sized(3000 * kb);
			assertTrue(big.tryStart(false, t + 3615001));
			big.chargeQuota();
			assertFalse(sized(600 * kb).tryStart(false, t + 2 * 3615001));
			assertTrue(sized(600 * kb).tryStart(false, t + 14460001 + 3615001));
		} finally {
			settings.glacierQuotaEnabled = false;
		}
	}

	@Test
	public void tierCodesAndRefusedRestoreRequests() throws Exception {
		assertEquals("201", "" + RestoreDialog.glacierTierCode(0) + RestoreDialog.glacierTierCode(1) + RestoreDialog.glacierTierCode(2));
		try {
			RestoreDialog.glacierTierCode(3);
			throw new AssertionError("tier 3");
		} catch (IllegalArgumentException expected) {
		}
		AwsFixture aws = new AwsFixture();
		aws.object("archive/a.dat", "cold", "GLACIER");
		FtpFile site = FtpFile.fromUrl("s3://KEY:SECRET@s3.amazonaws.com/");
		// 0: a refusal that is not a service error
		for (final int code : new int[] { 409, 503, 0 }) {
			ConnectionInfo ci = FtpSession.open(site, null);
			ci.provider = new GlacierStorage((FtpSite) site.getSite()) {
				@Override
				public void restoreObject(String path, RestoreRequest request) throws FtpException {
					throw code == 0 ? new FtpException("Refused") : failure(new GlacierServiceException("Refused", code));
				}
			};
			((GlacierStorage) ci.provider).connect();
			GlacierRestoreSettings g = new GlacierRestoreSettings();
			g.sourceSite = FtpFile.forSite((FtpSite) site.getSite(), "/archive/a.dat");
			try {
				new GlacierRestoreHandler().execute(g, ci);
				assertEquals(503, code);
				new GlacierRestoreHandler().complete(g, null);
				assertEquals("4 4 Refused", g.jobStatus + " " + g.status + " " + g.errorMessage);
			} catch (FtpException e) {
				assertEquals("Refused", e.getMessage());
				if (code == 0)
					continue;
				assertEquals(409, code);
				assertEquals(2, g.jobStatus);
				assertTrue(System.currentTimeMillis() - g.jobDate.getTime() >= 60 * H);
			}
		}
	}

	@Test
	public void restoreItemsKeepTheirStateThroughTheirOptions() throws Exception {
		GlacierRestoreSettings g = new GlacierRestoreSettings();
		g.jobStatus = 2;
		g.jobDate = new Date(1000);
		g.lastCheckDate = new Date(2000);
		g.storageClass = "DEEP_ARCHIVE";
		g.tier = 2;
		g.setRestoreDays(5);
		g.glacierJobId = "J1";
		g.ignoreRetrieval = true;
		g.useFxp = true;
		String options = g.toOptionsString();
		TransferJob copy = TransferJob.create(TransferJob.STATUS_QUEUING, null, null, 0, options);
		assertTrue(copy instanceof GlacierRestoreSettings);
		assertEquals(options, copy.toOptionsString());
		assertEquals("2 DEEP_ARCHIVE 2 5 J1", ((GlacierRestoreSettings) copy).jobStatus + " " + ((GlacierRestoreSettings) copy).storageClass
				+ " " + ((GlacierRestoreSettings) copy).tier + " " + ((GlacierRestoreSettings) copy).restoreDays + " " + copy.getJobId());
	}

	private static String summary(RestoreDialog dialog) {
		String texts = AwsFixture.texts(dialog);
		return texts.substring(texts.lastIndexOf("Restore "));
	}
}
