package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The AWS stand-in on a temporary folder laid out by the test, a local folder, and the program's
 * window opened on an S3 site of the stand-in.
 */
final class AwsFixture {

	final File root;
	final File local;

	AwsFixture() throws Exception {
		if (System.getProperty("settings.dir") == null)
			System.setProperty("settings.dir", Files.createTempDirectory("settings").toString());
		root = Files.createTempDirectory("aws").toFile();
		local = Files.createTempDirectory("local").toFile();
		System.setProperty("aws.standin.dir", root.getPath());
		System.setProperty("aws.standin.delay", "1");
		System.setProperty("retry.delay", "0");
		SiteRegistry.getInstance().logPane = new JTextPane();
		// the SQS queues of an earlier test's stand-in folder are not in this one
		QueueRegistry.getInstance().queues.clear();
		QueueRegistry.getInstance().enabled = true;
	}

	/** Writes a file of the stand-in's folder, e.g. "s3/bucket/key" or "s3meta/bucket/policy.json". */
	File file(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** An object "bucket/key" with its storage class (null: STANDARD). */
	void object(String path, String text, String storageClass) throws Exception {
		file("s3/" + path, text);
		if (storageClass != null)
			file("s3meta/" + path.replaceFirst("/", "/objects/") + ".properties", "storage-class=" + storageClass);
	}

	Properties props(String path) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(root, path))) {
			p.load(in);
		}
		return p;
	}

	/** The main window on the S3 site at path, connected; the remote panel. */
	SessionTask open(final String url) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Main.open(FtpFile.fromUrl(url), local).setVisible(false);
			}
		});
		SessionTask panel = (SessionTask) SiteRegistry.getInstance().rightSourceTab;
		panel.connect();
		return panel;
	}

	static List<String> names(SourceTab panel) {
		List<String> rc = new ArrayList<String>();
		for (FileEntry e : panel.entries.items.toArray(new FileEntry[0]))
			rc.add(e.getName());
		return rc;
	}

	static void waitForNames(final SourceTab panel, final String expected) throws Exception {
		FtpFixture.waitFor(() -> names(panel).toString().equals(expected));
	}

	/** Selects the named entries and clicks the panel's menu item, on the event thread. */
	static void menu(final SourceTab panel, final String item, final String... entries) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.table.clearSelection();
				for (String name : entries) {
					int row = names(panel).indexOf(name);
					panel.table.addRowSelectionInterval(row, row);
				}
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (Component c : panel.popup.getComponents())
					if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(MessageTranslator.translate(item)))
						((JMenuItem) c).doClick();
			}
		});
	}

	/** The window of that type once it shows. */
	static <T extends Window> T showing(final Class<T> type) throws Exception {
		final Object[] found = new Object[1];
		FtpFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Presses (later) the button of that text in the newest window that shows it; that window's texts. */
	static String press(final String button) throws Exception {
		final StringBuilder text = new StringBuilder();
		final AbstractButton[] found = new AbstractButton[1];
		FtpFixture.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				StringBuilder texts = new StringBuilder();
				AbstractButton b = w.isShowing() ? visit(w, button, texts) : null;
				if (b != null) {
					found[0] = b;
					text.replace(0, text.length(), texts.toString());
				}
			}
			return found[0] != null;
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				found[0].doClick();
			}
		});
		return text.toString();
	}

	/** The texts of the labels and text fields in c. */
	static String texts(Container c) {
		StringBuilder rc = new StringBuilder();
		visit(c, "", rc);
		return rc.toString();
	}

	/** The first component of that type in c. */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			T inner = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	private static AbstractButton visit(Container c, String button, StringBuilder text) {
		AbstractButton rc = null;
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				text.append(((JLabel) child).getText()).append('\n');
			if (child instanceof JTextComponent)
				text.append(((JTextComponent) child).getText()).append('\n');
			if (child instanceof AbstractButton && ((AbstractButton) child).getText().equals(MessageTranslator.translate(button)))
				rc = (AbstractButton) child;
			AbstractButton inner = child instanceof Container ? visit((Container) child, button, text) : null;
			rc = rc == null ? inner : rc;
		}
		return rc;
	}

	/** Runs the queue, once it has items, until it is empty. */
	static void runQueue() throws Exception {
		final QueuePanel queue = SiteRegistry.getInstance().queuePanel;
		FtpFixture.waitFor(() -> queue.queueModel.getRowCount() > 0);
		queue.startQueue();
		FtpFixture.waitFor(() -> queue.queueModel.getRowCount() == 0);
	}
}
