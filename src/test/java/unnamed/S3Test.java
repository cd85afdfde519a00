package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * An S3 site of the AWS stand-in, from the main window's remote panel.
 */
public class S3Test {

	private static final String URL = "s3://KEY:SECRET@s3.amazonaws.com";
	private AwsFixture aws;

	@Before
	public void setUp() throws Exception {
		aws = new AwsFixture();
		aws.object("photos/readme.txt", "readme", null);
		aws.object("photos/2024/city.jpg", "city", null);
		aws.object("photos/2024/summer/beach.jpg", "beach", null);
		aws.file("s3meta/photos/objects/2024/city.jpg.properties", "meta.author=Ann");
		aws.object("archive/cold.dat", "cold", "GLACIER");
		aws.object("archive/deep.dat", "deep", "DEEP_ARCHIVE");
	}

	private static FtpFile entry(SourceTab panel, String name) {
		return (FtpFile) panel.entries.items.get(AwsFixture.names(panel).indexOf(name));
	}

	@Test
	public void browseBucketsFoldersAndStorageClassesAndTypedPaths() throws Exception {
		SessionTask panel = aws.open(URL + "/");
		AwsFixture.waitForNames(panel, "[archive, photos]");
		panel.open(entry(panel, "archive"));
		AwsFixture.waitForNames(panel, "[cold.dat, deep.dat]");
		assertEquals("GLACIER", panel.table.getValueAt(0, FileTableModel.COLUMN_STORAGE_CLASS));
		assertEquals("DEEP_ARCHIVE", panel.table.getValueAt(1, FileTableModel.COLUMN_STORAGE_CLASS));
		assertEquals(4L, entry(panel, "cold.dat").getSize());
		panel.model.executeCommand("cd /photos/2024", false);
		AwsFixture.waitForNames(panel, "[summer, city.jpg]");
		for (final String refused : new String[] { "/photos/readme.txt", "/nobucket" }) {
			final int reloads = FtpFixture.log().split("LIST \\(cached\\)", -1).length;
			panel.model.executeCommand("cd " + refused, false);
			FtpFixture.waitFor(() -> FtpFixture.log().split("LIST \\(cached\\)", -1).length > reloads);
		}
		panel.model.executeCommand("cd summer", false);
		AwsFixture.waitForNames(panel, "[beach.jpg]");
		assertEquals("/photos/2024/summer", panel.currentDir.getPath());
	}

	@Test
	public void emptyAccountIsExplainedAndNewBucketAndFolderTakeTheirAcl() throws Exception {
		new File(aws.root, "s3").renameTo(new File(aws.root, "away"));
		SessionTask panel = aws.open(URL + "/?type=4&acl=public-read");
		String shown = AwsFixture.press("OK");
		assertTrue(shown, shown.contains("No bucket is found in your account"));
		FtpSite site = (FtpSite) panel.currentDir.getSite();
		makeFolder(panel, "fresh", "[fresh]");
		panel.model.executeCommand("cd fresh", false);
		AwsFixture.waitForNames(panel, "[]");
		makeFolder(panel, "pub", "[pub]");
		site.type = 0;
		makeFolder(panel, "plain", "[plain, pub]");
		panel.model.executeCommand("cd plain", false);
		AwsFixture.waitForNames(panel, "[]");
		site.type = 2;
		makeFolder(panel, "inner", "[inner]");
		assertEquals("public-read", aws.props("s3meta/fresh/bucket.properties").getProperty("acl"));
		assertEquals("public-read", aws.props("s3meta/fresh/objects/pub/.properties").getProperty("acl"));
		assertFalse(new File(aws.root, "s3meta/fresh/objects/plain/.properties").exists());
		assertEquals("private", aws.props("s3meta/fresh/objects/plain/inner/.properties").getProperty("acl"));
	}

	/** New Folder in the folder shown, then the listing that follows it. */
	private static void makeFolder(SessionTask panel, String name, String listed) throws Exception {
		FtpFile dir = FtpFile.resolveRelative((FtpFile) panel.currentDir, name);
		dir.setType((short) FtpFile.DIRECTORY);
		new MakeDirectoryTask(panel.model, dir, new TransferOptions()).run();
		AwsFixture.waitForNames(panel, listed);
	}

	@Test
	public void renameObjectAndFolderThenDeleteFolder() throws Exception {
		SessionTask panel = aws.open(URL + "/photos");
		AwsFixture.waitForNames(panel, "[2024, readme.txt]");
		panel.rename(entry(panel, "2024"), "y2024");
		panel.rename(entry(panel, "readme.txt"), "notes.txt");
		AwsFixture.runQueue();
		assertTrue(new File(aws.root, "s3/photos/y2024/summer/beach.jpg").isFile());
		assertTrue(new File(aws.root, "s3/photos/notes.txt").isFile());
		assertFalse(new File(aws.root, "s3/photos/2024").exists());
		assertEquals("Ann", aws.props("s3meta/photos/objects/y2024/city.jpg.properties").getProperty("meta.author"));
		panel.model.reload(true);
		AwsFixture.waitForNames(panel, "[y2024, notes.txt]");
		AwsFixture.menu(panel, "Delete", "y2024");
		AwsFixture.press("OK");
		AwsFixture.waitForNames(panel, "[notes.txt]");
		assertFalse(new File(aws.root, "s3/photos/y2024").exists());
	}

	@Test
	public void downloadAndUploadThroughTheQueue() throws Exception {
		SessionTask panel = aws.open(URL + "/photos/2024");
		AwsFixture.waitForNames(panel, "[summer, city.jpg]");
		AwsFixture.menu(panel, "Download", "summer", "city.jpg");
		AwsFixture.runQueue();
		assertEquals("beach", new String(Files.readAllBytes(new File(aws.local, "summer/beach.jpg").toPath())));
		assertEquals("city", new String(Files.readAllBytes(new File(aws.local, "city.jpg").toPath())));
		Files.write(new File(aws.local, "new.txt").toPath(), "fresh".getBytes());
		final SourceTab left = SiteRegistry.getInstance().leftSourceTab;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				left.open(FileEntry.fromFile(aws.local));
			}
		});
		AwsFixture.waitForNames(left, "[summer, city.jpg, new.txt]");
		AwsFixture.menu(left, "Upload", "new.txt");
		AwsFixture.runQueue();
		assertEquals("fresh", new String(Files.readAllBytes(new File(aws.root, "s3/photos/2024/new.txt").toPath())));
	}

	@Test
	public void bucketPolicyIsShownAndABucketWithoutOneGivesTheErrorBox() throws Exception {
		aws.file("s3meta/photos/policy.json", "{\"Statement\":[{\"Sid\":\"PublicRead\",\"Effect\":\"Allow\"}]}");
		SessionTask panel = aws.open(URL + "/");
		AwsFixture.waitForNames(panel, "[archive, photos]");
		AwsFixture.menu(panel, "Bucket Policy", "photos");
		String shown = AwsFixture.press("Close");
		assertTrue(shown, shown.contains("\"Sid\" : \"PublicRead\""));
		AwsFixture.menu(panel, "Bucket Policy", "archive");
		assertTrue(AwsFixture.press("OK").contains("NoSuchBucketPolicy"));
	}

	@Test
	public void bucketLoggingOnAndOff() throws Exception {
		SessionTask panel = aws.open(URL + "/photos");
		AwsFixture.waitForNames(panel, "[2024, readme.txt]");
		new SetLoggingTask(panel.model, "photos", new LoggingConfig("archive", "web/"), true).run();
		assertEquals("archive", aws.props("s3meta/photos/logging.properties").getProperty("targetBucket"));
		assertEquals("web/", aws.props("s3meta/photos/logging.properties").getProperty("targetPrefix"));
		new SetLoggingTask(panel.model, "photos", new LoggingConfig("nobucket", ""), true).run();
		new SetLoggingTask(panel.model, "photos", null, false).run();
		assertFalse(new File(aws.root, "s3meta/photos/logging.properties").exists());
		String log = FtpFixture.log();
		assertTrue(log, log.contains("InvalidTargetBucketForLogging") && log.contains("Logging of bucket photos turned off"));
	}

	@Test
	public void metadataJobSetsThePairsOnEachObjectOfAFolderKeepingTheOthers() throws Exception {
		SessionTask panel = aws.open(URL + "/photos");
		AwsFixture.waitForNames(panel, "[2024, readme.txt]");
		AwsFixture.menu(panel, "Metadata...", "2024", "readme.txt");
		final MetadataDialog dialog = AwsFixture.showing(MetadataDialog.class);
		for (final String[] pair : new String[][] { { "Content-Type", "text/plain" }, { "x-amz-meta-by", "Bob" } }) {
			AwsFixture.press("Add");
			final KeyValueDialog kv = AwsFixture.showing(KeyValueDialog.class);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					kv.setKey(pair[0]);
					kv.setValue(pair[1]);
				}
			});
			AwsFixture.press("OK");
			FtpFixture.waitFor(() -> !kv.isShowing());
		}
		AwsFixture.press("OK");
		FtpFixture.waitFor(() -> dialog.metadata != null);
		assertEquals("{Content-Type=text/plain, x-amz-meta-by=Bob}", String.valueOf(dialog.metadata));
		AwsFixture.runQueue();
		for (String key : new String[] { "2024/city.jpg", "2024/summer/beach.jpg", "readme.txt" }) {
			java.util.Properties p = aws.props("s3meta/photos/objects/" + key + ".properties");
			assertEquals(key, "text/plain", p.getProperty("header.Content-Type"));
			assertEquals(key, "Bob", p.getProperty("meta.by"));
		}
		assertEquals("Ann", aws.props("s3meta/photos/objects/2024/city.jpg.properties").getProperty("meta.author"));
	}

	@Test
	public void aKeyTypedIntoTheKeyValueDialogWithoutAKeyListIsTakenOnEnter() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				KeyValueDialog kv = new KeyValueDialog(new JDialog(), "Add", null, false);
				kv.setKey("x-amz-meta-by");
				JComboBox key = null;
				for (java.awt.Component c : AwsFixture.find(kv.getContentPane(), JComboBox.class).getParent().getComponents())
					key = c instanceof JComboBox ? (JComboBox) c : key;
				((JTextField) key.getEditor().getEditorComponent()).postActionEvent();
				assertEquals("x-amz-meta-by", key.getSelectedItem());
				kv.dispose();
			}
		});
	}

	@Test
	public void typedPathsAreTypedByTheirBucketFolderOrObject() throws Exception {
		FtpFile site = FtpFile.fromUrl(URL + "/");
		ConnectionInfo session = FtpSession.open(site, null);
		String[][] cases = { { "/photos", "2", "2" }, { "/photos/2024", "2", "2" }, { "/photos/readme.txt", "0", "1" },
				{ "/photos/none", "0", "0" }, { "/nobucket", "0", "0" } };
		for (String[] c : cases) {
			FtpFile a = FtpFile.forSite((FtpSite) site.getSite(), c[0]);
			FtpFile b = FtpFile.forSite((FtpSite) site.getSite(), c[0]);
			a.detectType(session);
			b.detectBucketType(session);
			assertEquals(c[0], c[1] + c[2], a.getType() + "" + b.getType());
		}
	}

	@Test
	public void aFolderIsRenamedAsAKeyPrefixAndAnObjectByItsKey() throws Exception {
		aws.file("s3meta/photos/objects/2024/.properties", "acl=public-read");
		FtpFile site = FtpFile.fromUrl(URL + "/");
		ConnectionInfo session = FtpSession.open(site, null);
		FtpFile folder = FtpFile.forSite((FtpSite) site.getSite(), "/photos/2024");
		folder.setType((short) FtpFile.DIRECTORY);
		assertTrue(folder.renameTo(FtpFile.forSite((FtpSite) site.getSite(), "/photos/y2024"), session));
		assertEquals("public-read", aws.props("s3meta/photos/objects/y2024/.properties").getProperty("acl"));
		assertTrue(new File(aws.root, "s3/photos/2024/city.jpg").isFile());
		FtpFile object = FtpFile.forSite((FtpSite) site.getSite(), "/photos/2024/city.jpg");
		object.setType((short) FtpFile.FILE);
		assertTrue(object.renameTo(FtpFile.forSite((FtpSite) site.getSite(), "/photos/y2024/city.jpg"), session));
		assertEquals("Ann", aws.props("s3meta/photos/objects/y2024/city.jpg.properties").getProperty("meta.author"));
		assertFalse(object.renameTo(FtpFile.forSite((FtpSite) site.getSite(), "/photos/readme.txt"), session));
	}
}
