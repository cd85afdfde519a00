package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A Cloud Files site of the stand-in through RackspaceCloudFilesBlobStore and jclouds, from
 * the main window's remote panel.
 */
public class CloudFilesTest {

	private static final String URL = "cloudfiles://alice:apikey@127.0.0.1";
	private CloudFilesServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudFilesServer.start(0, "alice", "apikey");
		System.setProperty("rackspace-cloudfiles-us.endpoint", server.identityEndpoint());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static RackspaceCloudFilesBlobStore store(String properties) throws Exception {
		FtpSite site = (FtpSite) FtpFile.fromUrl(URL + "/" + properties).getSite();
		RackspaceCloudFilesBlobStore store = new RackspaceCloudFilesBlobStore();
		store.configure(site);
		store.connect();
		return store;
	}

	private static Map<String, String> pairs(String... keysAndValues) {
		Map<String, String> rc = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			rc.put(keysAndValues[i], keysAndValues[i + 1]);
		return rc;
	}

	private static StorageMetadataImpl metadata(String... keysAndValues) {
		return new StorageMetadataImpl(StorageType.BLOB, null, null, null, null, null, null, null, pairs(keysAndValues));
	}

	private static void object(RackspaceCloudFilesBlobStore store, String container, String key, String text) {
		store.blobStore.createContainerInLocation(null, container);
		store.blobStore.putBlob(container, store.blobStore.blobBuilder(key).payload(text).build());
	}

	@Test
	public void connectListsContainersFoldersAndObjects() throws Exception {
		RackspaceCloudFilesBlobStore store = store("");
		object(store, "browse", "2024/city.jpg", "city");
		object(store, "browse", "readme.txt", "readme");
		SessionTask panel = new AwsFixture().open(URL + "/");
		AwsFixture.waitForNames(panel, "[browse]");
		assertTrue(FtpFixture.log().contains("Connected to 127.0.0.1"));
		panel.open((FtpFile) panel.entries.items.get(0));
		AwsFixture.waitForNames(panel, "[2024, readme.txt]");
		assertEquals(6L, panel.entries.items.get(1).getSize());
		panel.model.executeCommand("cd 2024", false);
		AwsFixture.waitForNames(panel, "[city.jpg]");
		assertEquals("/browse/2024", panel.currentDir.getPath());
	}

	@Test
	public void downloadReadsObjectsAndFoldersThroughTheStore() throws Exception {
		RackspaceCloudFilesBlobStore store = store("");
		object(store, "dl", "a.txt", "first");
		object(store, "dl", "sub/b.txt", "second");
		AwsFixture fixture = new AwsFixture();
		SessionTask panel = fixture.open(URL + "/dl");
		AwsFixture.waitForNames(panel, "[sub, a.txt]");
		AwsFixture.menu(panel, "Download", "sub", "a.txt");
		AwsFixture.runQueue();
		assertEquals("first", new String(Files.readAllBytes(new File(fixture.local, "a.txt").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(fixture.local, "sub/b.txt").toPath())));
	}

	/** An object is copied to its new key and removed; a folder's objects move one by one. */
	@Test
	public void renameInPlaceMovesAnObjectAndAFolder() throws Exception {
		RackspaceCloudFilesBlobStore store = store("");
		object(store, "rn", "a.txt", "first");
		object(store, "rn", "sub/b.txt", "second");
		SessionTask panel = new AwsFixture().open(URL + "/rn");
		AwsFixture.waitForNames(panel, "[sub, a.txt]");
		QueueMenusTest.renameInPlace(panel, "a.txt", "c.txt");
		QueueMenusTest.renameInPlace(panel, "sub", "sub2");
		AwsFixture.runQueue();
		String names = "";
		for (StorageMetadata m : store.blobStore.list("rn", ListContainerOptions.Builder.recursive()))
			names += m.getName() + " ";
		assertEquals("c.txt sub2/b.txt ", names);
		assertEquals(5L, store.blobStore.blobMetadata("rn", "c.txt").getSize().longValue());
	}

	@Test
	public void aWrongApiKeyAndAMissingContainerAreRefused() throws Exception {
		try {
			FtpSession.open(FtpFile.fromUrl(URL.replace("apikey", "wrong") + "/"), null).connect();
			fail("connected with a wrong key");
		} catch (FtpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
		ConnectionInfo session = FtpSession.open(FtpFile.fromUrl(URL + "/"), null);
		try {
			session.sendChangeDirectory("/nosuch");
			fail("changed to a missing container");
		} catch (FtpException e) {
			assertEquals("No such container: /nosuch", e.getMessage());
		}
	}

	@Test
	public void containerMetadataShowsInTheLog() throws Exception {
		RackspaceCloudFilesBlobStore store = store("");
		object(store, "shown", "a.txt", "a");
		store.updateContainerMetadata("/shown", metadata("owner", "alice"));
		SessionTask panel = new AwsFixture().open(URL + "/");
		AwsFixture.waitForNames(panel, "[shown]");
		AwsFixture.menu(panel, "Container Metadata", "shown");
		FtpFixture.waitFor(() -> FtpFixture.log().contains("Container shown metadata: {owner=alice}"));
	}

	/**
	 * A container made and an object uploaded through the program; the metadata job sets the
	 * container's metadata when the container is chosen and the object's when the object is.
	 */
	@Test
	public void metadataJobUpdatesAContainerAndAnObject() throws Exception {
		object(store(""), "old", "b.txt", "b");
		AwsFixture fixture = new AwsFixture();
		SessionTask panel = fixture.open(URL + "/");
		AwsFixture.waitForNames(panel, "[old]");
		FtpFile container = FtpFile.resolveRelative((FtpFile) panel.currentDir, "made");
		container.setType((short) FtpFile.DIRECTORY);
		new MakeDirectoryTask(panel.model, container, new TransferOptions()).run();
		AwsFixture.waitForNames(panel, "[made, old]");
		// listed again, the new folder shows as the container it is
		panel.model.reload(true);
		FtpFixture.waitFor(() -> panel.entries.items.get(0).isBucket() && panel.model.session == null);
		setMetadata(panel, "made", "owner", "alice");
		panel.open((FtpFile) panel.entries.items.get(0));
		FtpFixture.waitFor(() -> panel.currentDir.getPath().equals("/made") && panel.entries.getSize() == 0
				&& panel.model.session == null);
		Files.write(new File(fixture.local, "a.txt").toPath(), "text".getBytes());
		final SourceTab left = SiteRegistry.getInstance().leftSourceTab;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				left.open(FileEntry.fromFile(fixture.local));
			}
		});
		AwsFixture.waitForNames(left, "[a.txt]");
		AwsFixture.menu(left, "Upload", "a.txt");
		AwsFixture.runQueue();
		panel.model.reload(true);
		AwsFixture.waitForNames(panel, "[a.txt]");
		setMetadata(panel, "a.txt", "color", "blue");
		RackspaceCloudFilesBlobStore store = store("");
		assertEquals("{color=blue}", store.blobStore.blobMetadata("made", "a.txt").getUserMetadata().toString());
		assertEquals("{owner=alice}", store.getContainerMetadata("/made").getUserMetadata().toString());
	}

	private static void setMetadata(SessionTask panel, String entry, final String key, final String value) throws Exception {
		AwsFixture.menu(panel, "Metadata...", entry);
		AwsFixture.showing(MetadataDialog.class);
		AwsFixture.press("Add");
		final KeyValueDialog kv = AwsFixture.showing(KeyValueDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				kv.setKey(key);
				kv.setValue(value);
			}
		});
		AwsFixture.press("OK");
		FtpFixture.waitFor(() -> !kv.isShowing());
		AwsFixture.press("OK");
		FtpFixture.waitFor(() -> SiteRegistry.getInstance().queuePanel.queueModel.getRowCount() > 0);
		AwsFixture.runQueue();
	}

	/**
	 * The region follows the provider unless jclouds.region names one, and the connection's store
	 * is that region's: the stand-in's US provider has IAD only.
	 */
	@Test
	public void regionFollowsTheProviderUnlessSetAndTheStoreUsesIt() throws Exception {
		String[][] cases = { { "", "IAD" }, { "?provider=rackspace-cloudfiles-uk", "LON" },
				{ "?provider=rackspace-cloudfiles-uk&jclouds.region=IAD", "IAD" }, { "?jclouds.region=LON", "LON" } };
		Method getSetting = RackspaceCloudFilesBlobStore.class.getDeclaredMethod("getSetting", String.class);
		getSetting.setAccessible(true);
		for (String[] c : cases) {
			RackspaceCloudFilesBlobStore store = new RackspaceCloudFilesBlobStore();
			store.configure((FtpSite) FtpFile.fromUrl(URL + "/" + c[0]).getSite());
			assertEquals(c[0], c[1], getSetting.invoke(store, "jclouds.region"));
		}
		try {
			store("?jclouds.region=LON");
			fail("connected to LON through the US provider");
		} catch (ListingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("LON"));
		}
	}

	/**
	 * An object update needs a key and a container update none; a refused one changes nothing. A
	 * container's keys are sent trimmed and lower-case, and an empty value removes its entry.
	 */
	@Test
	public void updatesCheckTheKeyAndContainerKeysArePrepared() throws Exception {
		RackspaceCloudFilesBlobStore store = store("");
		object(store, "keys", "a.txt", "a");
		store.updateContainerMetadata("/keys", metadata("dept", "sales"));
		store.updateObjectMetadata("/keys/a.txt", metadata("color", "red"));
		store.updateObjectMetadata("/keys", metadata("color", "blue"));
		store.updateContainerMetadata("/keys/a.txt", metadata("dept", "none"));
		assertEquals("{color=red}", store.blobStore.blobMetadata("keys", "a.txt").getUserMetadata().toString());
		assertEquals("{dept=sales}", store.getContainerMetadata("/keys").getUserMetadata().toString());
		store.updateContainerMetadata("/keys/", metadata(" Owner ", "bob", "dept", "", " ", "x"));
		assertEquals("{owner=bob}", store.getContainerMetadata("/keys").getUserMetadata().toString());
	}
}
