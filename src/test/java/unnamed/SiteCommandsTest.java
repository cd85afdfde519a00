package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The site commands of a protocol 6 site, run by the remote panel's tasks on the FTP stand-in.
 */
public class SiteCommandsTest {

	private FtpFixture ftp;
	private SessionTask panel;

	@Before
	public void setUp() throws Exception {
		ftp = new FtpFixture();
		script("hello.sh", "echo hello > hello.out");
		script("slow.sh", "echo started; exec sleep 20");
		ftp.file("data.txt", 5);
		panel = new SessionTask(FtpFile.fromUrl("ftpcmd://user:secret@127.0.0.1:" + ftp.port + "/"));
		panel.connect();
		FtpFixture.waitFor(() -> panel.entries.getSize() == 3);
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	private void script(String name, String body) throws Exception {
		File f = ftp.file(name, 0);
		Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		f.setExecutable(true);
	}

	/** Selects the rows of the listing (data.txt, hello.sh, slow.sh) as a click and ctrl-clicks would. */
	private void select(final int... rows) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.table.clearSelection();
				for (int row : rows)
					panel.table.addRowSelectionInterval(row, row);
			}
		});
	}

	/** Runs Run Command on the selection, filling RunCommandDialog and pressing its OK. */
	private void runCommand(final int timeout, final String signal, final String output) throws Exception {
		Thread task = new Thread(new RunCommandTask(panel.model));
		task.start();
		final RunCommandDialog[] dialog = new RunCommandDialog[1];
		FtpFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof RunCommandDialog && w.isShowing())
					dialog[0] = (RunCommandDialog) w;
			return dialog[0] != null;
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fill(dialog[0].getContentPane(), timeout, signal, output);
				dialog[0].getRootPane().getDefaultButton().doClick();
			}
		});
		task.join(20000);
	}

	private static void fill(Container c, int timeout, String signal, String output) {
		for (Component child : c.getComponents()) {
			if (child instanceof JSpinner)
				((JSpinner) child).setValue(timeout);
			else if (child instanceof JComboBox)
				((JComboBox) child).setSelectedItem(signal);
			else if (child.getClass() == JTextField.class)
				((JTextField) child).setText(output);
			else if (child instanceof Container)
				fill((Container) child, timeout, signal, output);
		}
	}

	@Test
	public void invokeActionRunsTheSelectedFile() throws Exception {
		select(1);
		new ActionTask(panel.model).run();
		assertEquals("hello\n", new String(Files.readAllBytes(new File(ftp.home, "hello.out").toPath())));
		assertTrue(FtpFixture.log().contains("200 SITE EXEC: exit code 0"));
	}

	@Test
	public void applyGroupOptionSendsEachRowsGroupAndStopsAtTheFirstError() throws Exception {
		select(0, 2);
		new ApplyOptionTask(panel.model).run();
		String log = FtpFixture.log();
		assertTrue(log, log.contains("SITE CHGRP group /data.txt"));
		assertTrue(log, log.contains("SITE CHGRP group /slow.sh"));
		new File(ftp.home, "data.txt").delete();
		select(0, 1);
		new ApplyOptionTask(panel.model).run();
		log = FtpFixture.log();
		assertTrue(log, log.contains("550 SITE CHGRP: no such file"));
		assertFalse(log, log.contains("SITE CHGRP group /hello.sh"));
	}

	@Test
	public void runCommandSendsTimeoutSignalAndOutputFile() throws Exception {
		select(2);
		runCommand(1, "KILL", "out.txt");
		assertEquals("started\n", new String(Files.readAllBytes(new File(ftp.home, "out.txt").toPath())));
		String log = FtpFixture.log();
		assertTrue(log, log.contains("SITE EXEC -t1 -sKILL -o/out.txt /slow.sh"));
		assertTrue(log, log.contains("451 SITE EXEC: timed out after 1 s, sent signal KILL"));
	}

	@Test
	public void runCommandWithoutTimeoutOrOutputFallsBackTo120Seconds() throws Exception {
		select(1);
		runCommand(0, "TERM", "");
		String log = FtpFixture.log();
		assertTrue(log, log.contains("SITE EXEC -t120 -sTERM /hello.sh"));
		assertTrue(log, log.contains("200 SITE EXEC: exit code 0"));
	}

	@Test
	public void runCommandReportsAFailedRowAsAnError() throws Exception {
		select(0, 1);
		runCommand(5, "TERM", "");
		String log = FtpFixture.log();
		// the server's reply, once as the reply and once more as the error of the task
		assertEquals(log, 3, log.split("550 SITE EXEC: Cannot run program", -1).length);
	}
}
