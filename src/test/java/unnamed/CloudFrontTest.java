package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * CloudFront invalidation of the selected objects from the remote panel.
 */
public class CloudFrontTest {

	private AwsFixture aws;

	@Before
	public void setUp() throws Exception {
		aws = new AwsFixture();
		aws.object("web/index.html", "index", null);
		aws.object("web/css/site.css", "css", null);
		aws.object("web/css/print/print.css", "print", null);
		aws.object("web/logo.png", "logo", null);
		aws.object("plain/a.txt", "a", null);
		aws.file("cloudfront/E1.properties", "domainName=d1.cloudfront.net\norigin=web.s3.amazonaws.com\n");
		aws.file("cloudfront/E2.properties", "domainName=d2.cloudfront.net\norigin=web\ncomment=second\n");
		aws.file("cloudfront/E3.properties", "domainName=d3.cloudfront.net\norigin=other\n");
	}

	/** The paths of the distribution's invalidations. */
	private TreeSet<String> invalidated(String id) throws Exception {
		TreeSet<String> rc = new TreeSet<String>();
		File[] files = new File(aws.root, "cloudfront/" + id + "/invalidations").listFiles();
		for (File f : files == null ? new File[0] : files) {
			Properties p = aws.props("cloudfront/" + id + "/invalidations/" + f.getName());
			for (String name : p.stringPropertyNames())
				if (name.startsWith("path."))
					rc.add(p.getProperty(name));
		}
		return rc;
	}

	@Test
	public void severalDistributionsAreOfferedAllSelectedAndAFolderGoesWithAllItsObjects() throws Exception {
		SessionTask panel = aws.open("s3://KEY:SECRET@s3.amazonaws.com/web");
		AwsFixture.waitForNames(panel, "[css, index.html, logo.png]");
		AwsFixture.menu(panel, "CloudFront Invalidate", "css", "index.html");
		final javax.swing.JDialog chooser = AwsFixture.showing(javax.swing.JDialog.class);
		final int[] rows = new int[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTable table = AwsFixture.find(chooser, JTable.class);
				rows[0] = table.getRowCount();
				rows[1] = table.getSelectedRowCount();
			}
		});
		assertEquals("[2, 2]", Arrays.toString(rows));
		AwsFixture.press("Yes");
		String expected = "[/css/print/print.css, /css/site.css, /index.html]";
		FtpFixture.waitFor(() -> invalidated("E2").toString().equals(expected));
		assertEquals(expected, invalidated("E1").toString());
		assertTrue(invalidated("E3").isEmpty());
		FtpFixture.waitFor(() -> FtpFixture.log().contains("of 3 object(s) on d2.cloudfront.net"));
	}

	@Test
	public void oneDistributionIsUsedWithoutAskingAndNoneSendsNothing() throws Exception {
		aws.file("cloudfront/E2.properties", "domainName=d2.cloudfront.net\norigin=other\n");
		SessionTask panel = aws.open("s3://KEY:SECRET@s3.amazonaws.com/web");
		AwsFixture.waitForNames(panel, "[css, index.html, logo.png]");
		AwsFixture.menu(panel, "CloudFront Invalidate", "logo.png");
		FtpFixture.waitFor(() -> invalidated("E1").toString().equals("[/logo.png]"));
		panel.model.executeCommand("cd /plain", false);
		AwsFixture.waitForNames(panel, "[a.txt]");
		new DistributionTask(panel.model, Arrays.asList(panel.entries.items.get(0))).run();
		assertFalse(new File(aws.root, "cloudfront/E2/invalidations").exists());
		assertFalse(new File(aws.root, "cloudfront/E3/invalidations").exists());
	}

	@Test
	public void aSessionInUseIsLeftToItsHolder() throws Exception {
		SessionTask panel = aws.open("s3://KEY:SECRET@s3.amazonaws.com/web");
		AwsFixture.waitForNames(panel, "[css, index.html, logo.png]");
		FtpSession held = panel.model.lockNewSession((FtpFile) panel.currentDir, panel);
		new DistributionTask(panel.model, Arrays.asList(panel.entries.items.get(2))).run();
		assertSame(held, panel.model.session);
		assertSame(SiteRegistry.normalCursor, panel.getCursor());
		panel.model.unlockSession();
		assertFalse(new File(aws.root, "cloudfront/E1/invalidations").exists());
	}
}
