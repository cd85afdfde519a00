/*
 * Drives the first-start licence flow through live Swing dialogs. One test submits the evaluation
 * form with a blank name, then a malformed address, then valid input, and checks which field is
 * highlighted and whether the form closes. The other test points the licence URL at a locally
 * started server that refuses. It walks through the product choice and the form, answers the
 * refusal message, and checks that the program stays unlicensed while settings are still written.
 * UI work goes through invokeLater or invokeAndWait, and the test thread polls for each dialog to
 * appear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The first start's product choice and evaluation form, and the licence server that refuses.
 */
public class LicenseTest {

	/**
	 * Searches c's descendants depth-first, not c itself, and returns the first instance of type.
	 * When text is given, the match must also be a button whose label starts with text. Returns
	 * null when nothing matches.
	 */
	private static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || ((AbstractButton) child).getText().startsWith(text)))
				return type.cast(child);
			// Recursing into a child before its later siblings means a match nested in an earlier
			// child wins.
			T inner = child instanceof Container ? find((Container) child, type, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** Fills the form and presses its Submit. */
	private static void submit(final EvaluationLicenseDialog form, final String name, final String email) throws Exception {
		// invokeAndWait blocks until the click has been handled on the event thread, so the
		// assertions after submit see the form's reaction.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				form.nameField.setText(name);
				form.emailField.setText(email);
				// The button is looked up by its translated label, so the test follows the active
				// language.
				find(form, AbstractButton.class, MessageTranslator.translate("Submit")).doClick();
			}
		});
	}

	@Test
	public void evaluationFormMarksAnEmptyNameOrABadAddressAndStaysOpen() throws Exception {
		final EvaluationLicenseDialog form = new EvaluationLicenseDialog(null);
		// Shown with invokeLater so the test thread is not held while the dialog is up; the test
		// then waits through showing.
		SwingUtilities.invokeLater(() -> form.setVisible(true));
		AwsFixture.showing(EvaluationLicenseDialog.class);
		// A name of one space counts as empty, so only the name field is marked and the form stays
		// open.
		submit(form, " ", "alice@example.org");
		assertEquals(AppConstants.warningColor, form.nameField.getBackground());
		assertTrue(form.isShowing());
		submit(form, "Alice", "alice at example");
		// The name turns white again once it is valid, so each submit re-checks every field.
		assertEquals(Color.WHITE, form.nameField.getBackground());
		assertEquals(AppConstants.warningColor, form.emailField.getBackground());
		assertTrue(form.isShowing());
		assertFalse(form.accepted);
		submit(form, "Alice", "alice@example.org");
		assertTrue(form.accepted);
		assertFalse(form.isShowing());
	}

	@Test
	public void evaluationRefusedByTheLicenceServerLeavesTheProgramUnlicensed() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reads back to build the licence
		// URL.
		LicenseServer server = LicenseServer.start(0);
		System.setProperty("license.url", "http://127.0.0.1:" + server.getPort() + "/");
		// The settings directory is swapped for a fresh temp folder, so the final check only sees
		// a file written by this run; finally restores it.
		File settingsBefore = AppSettings.getInstance().directory;
		File settings = Files.createTempDirectory("settings").toFile();
		AppSettings.getInstance().directory = settings;
		final boolean[] done = new boolean[1];
		try {
			// firstStart runs on the event thread because it opens its dialogs in turn; done tells
			// the test thread when it has returned.
			SwingUtilities.invokeLater(() -> {
				LicenseInfo.firstStart(null);
				done[0] = true;
			});
			final ProductChoiceDialog choice = AwsFixture.showing(ProductChoiceDialog.class);
			SwingUtilities.invokeAndWait(() -> find(choice, AbstractButton.class, MessageTranslator.translate("Next")).doClick());
			submit(AwsFixture.showing(EvaluationLicenseDialog.class), "Alice", "alice@example.org");
			final JOptionPane[] answer = new JOptionPane[1];
			// The refusal arrives in its own option pane after the server answers, so every
			// showing window is polled until one contains a pane.
			FtpFixture.waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && find(w, JOptionPane.class, null) != null)
						answer[0] = find(w, JOptionPane.class, null);
				return answer[0] != null;
			});
			assertTrue(answer[0].getMessage().toString(), answer[0].getMessage().toString()
					.contains("The evaluation licence for alice@example.org is refused"));
			// Setting the pane's value closes it as if OK were pressed, which lets firstStart
			// finish.
			SwingUtilities.invokeAndWait(() -> answer[0].setValue(JOptionPane.OK_OPTION));
			FtpFixture.waitFor(() -> done[0]);
			assertEquals(ProductChoiceDialog.EVALUATE_ENTERPRISE, choice.result);
			assertFalse(LicenseInfo.licensed);
			assertTrue(new File(settings, "settings.properties").isFile());
		} finally {
			server.stop();
			System.clearProperty("license.url");
			AppSettings.getInstance().directory = settingsBefore;
		}
	}
}
