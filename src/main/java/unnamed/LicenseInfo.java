package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					answer.write(buffer, 0, n);
				}
				in.close();
			}
			return answer.toString("UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}
}
