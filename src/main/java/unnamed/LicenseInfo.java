package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.logging.LogFactory;

/**
 * The licence state of the program. Nothing sets licensed: the program runs unlicensed, and the
 * features that need a licence (Load Queue, Schedule) stay off.
 */
public final class LicenseInfo {

	public static boolean licensed = false;

	private static final LicenseInfo INSTANCE = new LicenseInfo();

	private LicenseInfo() {
	}

	public static LicenseInfo instance() {
		return INSTANCE;
	}

	/**
	 * The first start: the product choice, then for an evaluation the form, whose name and e-mail
	 * go to the licence server (the setting license.url); its answer is shown and the program goes
	 * on unlicensed. The settings are then saved, so that the next start is not a first one.
	 */
	public static void firstStart(JFrame frame) {
		ProductChoiceDialog choice = new ProductChoiceDialog(frame);
		choice.setVisible(true);
		if (choice.result == ProductChoiceDialog.EVALUATE_PRO || choice.result == ProductChoiceDialog.EVALUATE_ENTERPRISE) {
			EvaluationLicenseDialog form = new EvaluationLicenseDialog(frame);
			form.setVisible(true);
			if (form.accepted) {
				String answer;
				try {
					answer = requestEvaluation(AppSettings.getInstance().get("license.url", AppConstants.HOME_PAGE + "license"),
							form.nameField.getText().trim(), form.emailField.getText().trim(), choice.result);
				} catch (IOException e) {
					answer = e.toString();
				}
				JOptionPane.showMessageDialog(frame, MessageTranslator.translate("The licence server answered") + ": "
						+ answer + "\n" + MessageTranslator.translate("The program goes on unlicensed."),
						MessageTranslator.translate("Evaluation License"), JOptionPane.WARNING_MESSAGE);
			}
		}
		try {
			AppSettings.getInstance().save();
		} catch (IOException e) {
			LogFactory.getLog(LicenseInfo.class).error(e.getMessage());
		}
	}

	/**
	 * Sends the accepted evaluation form (its name and e-mail, and the ProductChoiceDialog
	 * result) to the licence server as a form POST, and returns the server's answer text. The
	 * answer never changes licensed.
	 */
	public static String requestEvaluation(String serverUrl, String name, String email, int product)
			throws IOException {
		String form = "name=" + URLEncoder.encode(name, "UTF-8")
				+ "&email=" + URLEncoder.encode(email, "UTF-8")
				+ "&product=" + product;

		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();

			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				return "HTTP " + code;
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
