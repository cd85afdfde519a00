package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * Glacier vaults listed from their inventory, archives retrieved and downloaded, job
 * notifications through SQS and SNS.
 */
public class VaultTest {

	private static final String URL = "glacier://KEY:SECRET@glacier.us-east-1.amazonaws.com";

	@Test
	public void vaultListsItsInventoryAndArchivesAreRetrievedNotifiedAndDownloaded() throws Exception {
		AwsFixture aws = new AwsFixture();
		aws.file("glacier/vault1/docs/one.txt", "archive one");
		aws.file("glacier/vault1/two.bin", "archive two");
		final SessionTask panel = aws.open(URL + "/vault1");
		FtpFixture.waitFor(() -> FtpFixture.log().contains("list the vault again when it has finished"));
		FtpFixture.waitFor(() -> {
			panel.model.reload(true);
			Thread.sleep(200);
			return AwsFixture.names(panel).toString().equals("[docs, two.bin]");
		});
		AwsFixture.menu(panel, "Download", "docs", "two.bin");
		AwsFixture.showing(RestoreDialog.class);
		FtpFixture.waitFor(() -> AwsFixture.texts(AwsFixture.showing(RestoreDialog.class)).contains("Restore 2 of 2 file(s)"));
		AwsFixture.press("Restore and Download");
		final TaskCallback queue = SiteRegistry.getInstance().queuePanel.queueModel;
		FtpFixture.waitFor(() -> queue.getRowCount() == 2);
		final GlacierRestoreSettings one = (GlacierRestoreSettings) queue.getItem(0);
		SiteRegistry.getInstance().queuePanel.startQueue();
		FtpFixture.waitFor(() -> one.glacierJobId != null && QueueRegistry.getInstance().items.get(one.glacierJobId) == one);
		assertTrue(aws.props("glacier-jobs/" + one.glacierJobId + ".properties").getProperty("topicArn").contains(":glacier-archive-transfer-"));
		// Standard retrievals are polled after hours: here the notification brings them on
		final JobStatusPoller poller = JobStatusPoller.getInstance();
		FtpFixture.waitFor(() -> {
			poller.pollCountdown = -1;
			return queue.getRowCount() == 0;
		});
		assertEquals("archive one", new String(Files.readAllBytes(new File(aws.local, "docs/one.txt").toPath())));
		assertEquals("archive two", new String(Files.readAllBytes(new File(aws.local, "two.bin").toPath())));
	}

	@Test
	public void pollerReadsPlainAndBase64NotificationsAndMarksTheItems() throws Exception {
		AwsFixture aws = new AwsFixture();
		ServerInfo site = (ServerInfo) FtpFile.fromUrl(URL + "/").getSite();
		QueueRegistry registry = QueueRegistry.getInstance();
		QueueRegistry.GlacierQueue sqs = registry.new GlacierQueue(GlacierClient.createSqsClient(site), GlacierClient.createSnsClient(site), site);
		registry.queues.put("test", sqs);
		GlacierRestoreSettings restore = new GlacierRestoreSettings();
		restore.jobStatus = 2;
		GlacierDownloadJob download = new GlacierDownloadJob();
		registry.items.put("JOB1", restore);
		registry.items.put("JOB2", download);
		File messages = new File(aws.root, "sqs/" + sqs.queueUrl.substring(sqs.queueUrl.lastIndexOf('/') + 1) + "/messages");
		messages.mkdirs();
		String body = "{\"Type\":\"Notification\",\"Message\":\"{\\\"JobId\\\":\\\"%s\\\",\\\"StatusMessage\\\":\\\"%s\\\"}\"}";
		Files.write(new File(messages, "000000000000001-a").toPath(), String.format(body, "JOB1", "Succeeded").getBytes());
		Files.write(new File(messages, "000000000000002-b").toPath(),
				Base64.getEncoder().encode(String.format(body, "JOB2", "Failed").getBytes()));
		final JobStatusPoller poller = JobStatusPoller.getInstance();
		FtpFixture.waitFor(() -> {
			poller.pollCountdown = -1;
			return messages.list().length == 0;
		});
		assertEquals("3 4", restore.jobStatus + " " + download.jobStatus);
		registry.queues.remove("test");
	}

	@Test
	public void aVaultThatIsGoneFailsTheItemWithItsMessage() throws Exception {
		AwsFixture aws = new AwsFixture();
		aws.file("glacier/gone/a.txt", "a");
		FtpFile site = FtpFile.fromUrl(URL + "/");
		ConnectionInfo ci = FtpSession.open(site, null);
		FtpFile vault = FtpFile.forSite((FtpSite) site.getSite(), "/gone");
		FtpFixture.waitFor(() -> ci.list(vault, true) != null);
		new File(aws.root, "glacier/gone").renameTo(new File(aws.root, "elsewhere"));
		GlacierRestoreSettings g = new GlacierRestoreSettings();
		g.sourceSite = FtpFile.forSite((FtpSite) site.getSite(), "/gone/a.txt");
		new GlacierRestoreHandler().execute(g, ci);
		assertEquals("4 4", g.jobStatus + " " + g.status);
		assertTrue(g.errorMessage, g.errorMessage.startsWith("Vault not found for ARN: arn:aws:glacier:us-east-1:"));
	}

	@Test
	public void aRetrievalJobThatFailsAndAnArchiveNotInTheInventoryFailTheItem() throws Exception {
		AwsFixture aws = new AwsFixture();
		aws.file("glacier/v/a.txt", "a");
		FtpFile site = FtpFile.fromUrl(URL + "/");
		ConnectionInfo ci = FtpSession.open(site, null);
		FtpFile vault = FtpFile.forSite((FtpSite) site.getSite(), "/v");
		FtpFixture.waitFor(() -> ci.list(vault, true) != null);
		GlacierRestoreHandler handler = new GlacierRestoreHandler();
		GlacierRestoreSettings missing = new GlacierRestoreSettings();
		missing.sourceSite = FtpFile.forSite((FtpSite) site.getSite(), "/v/b.txt");
		handler.execute(missing, ci);
		handler.complete(missing, null);
		assertEquals("4 4", missing.jobStatus + " " + missing.status);
		final GlacierRestoreSettings g = new GlacierRestoreSettings();
		g.sourceSite = FtpFile.forSite((FtpSite) site.getSite(), "/v/a.txt");
		handler.execute(g, ci);
		Files.write(new File(aws.root, "glacier-jobs/" + g.glacierJobId + ".properties").toPath(), "statusCode=Failed\n".getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
		FtpFixture.waitFor(() -> {
			handler.execute(g, ci);
			return g.jobStatus != 2;
		});
		assertEquals(4, g.jobStatus);
	}

	@Test
	public void pathsAndServiceHostsOfAGlacierSite() {
		assertEquals("vault", GlacierClient.vaultNameFor("/vault/a/b.txt"));
		assertEquals(null, GlacierClient.vaultNameFor("/"));
		assertEquals("a/b.txt", GlacierClient.findObjectKey("/vault/a/b.txt"));
		assertEquals(null, GlacierClient.findObjectKey("/vault"));
		assertEquals("sqs.eu-west-1.amazonaws.com", GlacierClient.findServiceHost("glacier.eu-west-1.amazonaws.com", "sqs."));
		assertEquals("127.0.0.1", GlacierClient.findServiceHost("127.0.0.1", "sns."));
		assertEquals(null, GlacierClient.findServiceHost("", "sqs."));
		assertEquals("https://sns.us-west-2.amazonaws.com", GlacierClient.buildEndpoint("glacier.us-west-2.amazonaws.com", "sns."));
		assertEquals("http://127.0.0.1", GlacierClient.buildEndpoint("127.0.0.1", "sqs."));
	}
}
