package unnamed;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import crossftp.ui.MainContainer;

/**
 * Starts the program: java unnamed.Main SITE_URL [LOCAL_FOLDER]. The window shows the local folder
 * on the left, the site on the right, the queue and the log below.
 */
public class Main {

	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: unnamed.Main SITE_URL [LOCAL_FOLDER]   e.g. ftp://user:password@127.0.0.1:2121/");
			System.exit(2);
		}
		final FtpFile site = FtpFile.fromUrl(args[0]);
		if (site == null) {
			System.err.println("Not a site URL: " + args[0]);
			System.exit(2);
		}
		final File local = new File(args.length > 1 ? args[1] : System.getProperty("user.dir"));
		FtpConfig.getInstance();
		SslTrustManagers.registerHttpsScheme();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = open(site, local);
				if (!FtpConfig.getInstance().saved)
					LicenseInfo.firstStart(frame);
			}
		});
		SiteRegistry.getInstance().queuePanel.restoreQueue(false);
		((SessionTask) SiteRegistry.getInstance().rightSourceTab).connect();
		JobStatusPoller.getInstance();
	}

	/**
	 * Builds and shows the main window.
	 */
	static JFrame open(FtpFile site, File local) {
		final SiteRegistry registry = SiteRegistry.getInstance();
		JFrame frame = new JFrame(site.getSite().getDisplayName());
		registry.mainFrame = frame;
		registry.logPane = new JTextPane();
		registry.logPane.setEditable(false);
		QueuePanel queue = new QueuePanel(frame);
		registry.queuePanel = queue;
		registry.transferQueue = queue.queueModel;
		registry.taskCallback = queue.queueModel;
		MainContainer container = new MainContainer(queue, registry.logPane);
		registry.mainContainer = container;
		SourceTab left = new SourceTab(true);
		registry.leftSourceTab = left;
		left.open(FileEntry.fromFile(local.getAbsoluteFile()));
		SessionTask right = new SessionTask(site);
		registry.rightSourceTab = right;
		container.addTab(true, local.getName(), left);
		container.addTab(false, site.getSite().getDisplayName(), right);
		frame.setContentPane(container);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				registry.running = false;
				registry.queuePanel.autoSaveQueue(false);
				System.exit(0);
			}
		});
		frame.setSize(1100, 800);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}
}
