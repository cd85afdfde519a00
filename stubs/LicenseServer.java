// Stands in for the licence server that the evaluation form (EvaluationLicenseDialog) is sent to:
// it reads the form POST (name, email, product) and refuses every request.
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class LicenseServer {

	private final HttpServer server;

	private LicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	/** Starts the stand-in on 127.0.0.1 at the port (0 for a free one). */
	public static LicenseServer start(int port) throws IOException {
		LicenseServer licenseServer = new LicenseServer(port);
		licenseServer.server.start();
		return licenseServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		System.out.println("Licence request from " + form.get("name") + " <" + form.get("email")
				+ ">, product " + form.get("product") + ": refused");
		byte[] bytes = ("The evaluation licence for " + form.get("email") + " is refused").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(403, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Arguments: the port. */
	public static void main(String[] args) throws IOException {
		LicenseServer licenseServer = start(Integer.parseInt(args[0]));
		System.out.println("Licence server stand-in at http://127.0.0.1:" + licenseServer.getPort() + "/");
	}
}
