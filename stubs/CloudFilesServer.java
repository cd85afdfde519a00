// Stands in for the Rackspace identity service (v2.0 tokens) and Cloud Files (OpenStack Swift v1),
// as jclouds' rackspace-cloudfiles-us provider calls them. One user with one API key (also taken as
// its password); the service catalogue offers the regions IAD and LON, each an account of its own on
// this same server. Containers and objects are kept in memory.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CloudFilesServer {

	private static final String[] REGIONS = { "IAD", "LON" };

	private static final String CONTAINER_META = "X-Container-Meta-";

	private static final String REMOVE_CONTAINER_META = "X-Remove-Container-Meta-";

	private static final String OBJECT_META = "X-Object-Meta-";

	private final ObjectMapper json = new ObjectMapper();

	private final HttpServer server;

	private final String user;

	private final String apiKey;

	private final String tenant;

	/**
	 * Tokens are kept for the server's whole lifetime and never checked against the expiry
	 * reported at authentication. Rackspace identity tokens do expire, and Cloud Files then
	 * answers 401.
	 */
	private final Set<String> tokens = new HashSet<String>();

	/** region, then container name */
	private final Map<String, TreeMap<String, StoredContainer>> accounts = new HashMap<String, TreeMap<String, StoredContainer>>();

	private static final class StoredContainer {
		final TreeMap<String, String> metadata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final TreeMap<String, StoredObject> objects = new TreeMap<String, StoredObject>();
		final Date created = new Date();
	}

	private static final class StoredObject {
		byte[] data;
		String contentType;
		String etag;
		Date lastModified;
		TreeMap<String, String> metadata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}

	private CloudFilesServer(int port, String user, String apiKey) throws IOException {
		this.user = user;
		this.apiKey = apiKey;
		this.tenant = "MossoCloudFS_" + user;
		for (String region : REGIONS) {
			accounts.put(region, new TreeMap<String, StoredContainer>());
		}

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v2.0/tokens", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					authenticate(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.createContext("/v1/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					storage(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	/**
	 * Starts the stand-in on 127.0.0.1 at the port (0 for a free one). Point jclouds at it with the
	 * system property rackspace-cloudfiles-us.endpoint = identityEndpoint().
	 */
	public static CloudFilesServer start(int port, String user, String apiKey) throws IOException {
		CloudFilesServer cloudFiles = new CloudFilesServer(port, user, apiKey);
		cloudFiles.server.start();
		return cloudFiles;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String identityEndpoint() {
		return "http://127.0.0.1:" + getPort() + "/v2.0/";
	}

	public void stop() {
		server.stop(0);
	}

	// ---- identity ----

	private void authenticate(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			sendText(exchange, 405, "");
			return;
		}
		JsonNode auth = json.readTree(readBody(exchange)).path("auth");
		JsonNode apiKeyCredentials = auth.path("RAX-KSKEY:apiKeyCredentials");
		JsonNode passwordCredentials = auth.path("passwordCredentials");
		String username;
		String secret;
		if (!apiKeyCredentials.isMissingNode()) {
			username = apiKeyCredentials.path("username").asText();
			secret = apiKeyCredentials.path("apiKey").asText();
		} else if (!passwordCredentials.isMissingNode()) {
			username = passwordCredentials.path("username").asText();
			secret = passwordCredentials.path("password").asText();
		} else {
			sendFault(exchange, 400, "badRequest", "Invalid request: no credentials");
			return;
		}
		if (!user.equals(username) || !apiKey.equals(secret)) {
			sendFault(exchange, 401, "unauthorized", "Username or api key is invalid.");
			return;
		}

		String token = UUID.randomUUID().toString();
		tokens.add(token);

		ObjectNode access = json.createObjectNode();
		ObjectNode tokenNode = access.putObject("token");
		tokenNode.put("id", token);
		tokenNode.put("expires", iso8601(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
		ObjectNode tenantNode = tokenNode.putObject("tenant");
		tenantNode.put("id", tenant);
		tenantNode.put("name", tenant);

		ObjectNode userNode = access.putObject("user");
		userNode.put("id", user);
		userNode.put("name", user);
		userNode.putArray("roles").addObject().put("id", "object-store:default").put("name", "object-store:default");

		ObjectNode cloudFiles = access.putArray("serviceCatalog").addObject();
		cloudFiles.put("name", "cloudFiles");
		cloudFiles.put("type", "object-store");
		ArrayNode endpoints = cloudFiles.putArray("endpoints");
		for (String region : REGIONS) {
			String url = "http://127.0.0.1:" + getPort() + "/v1/" + region + "/" + tenant;
			endpoints.addObject().put("region", region).put("tenantId", tenant)
					.put("publicURL", url).put("internalURL", url);
		}

		ObjectNode answer = json.createObjectNode();
		answer.set("access", access);
		sendJson(exchange, 200, answer);
	}

	// ---- storage ----

	private void storage(HttpExchange exchange) throws IOException {
		if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
			sendText(exchange, 401, "Unauthorized");
			return;
		}

		// /v1/{region}/{account}[/{container}[/{object}]]
		String[] parts = exchange.getRequestURI().getRawPath().split("/", 6);
		if (parts.length < 4 || !accounts.containsKey(parts[2]) || !tenant.equals(parts[3])) {
			sendText(exchange, 404, "Not Found");
			return;
		}
		TreeMap<String, StoredContainer> account = accounts.get(parts[2]);
		String container = parts.length > 4 && parts[4].length() > 0 ? decode(parts[4]) : null;
		String object = parts.length > 5 && parts[5].length() > 0 ? decode(parts[5]) : null;
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();

		if (container == null) {
			if ("GET".equals(method)) {
				listContainers(exchange, account, query);
			} else {
				// Only GET is served on the account here. Swift also answers HEAD and POST on an
				// account; both get 405 in this stub.
				sendText(exchange, 405, "");
			}
		} else if (object == null) {
			if ("GET".equals(method)) {
				listObjects(exchange, account.get(container), query);
			} else if ("PUT".equals(method)) {
				createContainer(exchange, account, container);
			} else if ("HEAD".equals(method)) {
				headContainer(exchange, account.get(container));
			} else if ("POST".equals(method)) {
				updateContainer(exchange, account.get(container));
			} else {
				// DELETE on a container gets 405 in this stub. Swift deletes an empty container
				// with 204 and refuses a non-empty one with 409.
				sendText(exchange, 405, "");
			}
		} else {
			StoredContainer stored = account.get(container);
			if (stored == null) {
				sendText(exchange, 404, "Not Found");
			} else if ("PUT".equals(method)) {
				putObject(exchange, account, stored, object);
			} else if ("GET".equals(method) || "HEAD".equals(method)) {
				getObject(exchange, stored.objects.get(object), "HEAD".equals(method));
			} else if ("POST".equals(method)) {
				updateObject(exchange, stored.objects.get(object));
			} else if ("DELETE".equals(method) && query.containsKey("multipart-manifest")) {
				deleteManifest(exchange, stored, container + "/" + object, object);
			} else if ("DELETE".equals(method)) {
				sendText(exchange, stored.objects.remove(object) == null ? 404 : 204, "");
			} else {
				sendText(exchange, 405, "");
			}
		}
	}

	private void listContainers(HttpExchange exchange, TreeMap<String, StoredContainer> account,
			Map<String, String> query) throws IOException {
		// Listings are always JSON here, whatever the format query or Accept header says. Swift
		// lists plain names, one per line, unless JSON is asked for.
		ArrayNode list = json.createArrayNode();
		String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
		// Any limit is taken as given, and end_marker and delimiter are ignored. Swift answers 412
		// to a limit above 10000 and honours both of those parameters in account listings.
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10000;
		long objects = 0;
		long bytes = 0;
		for (Map.Entry<String, StoredContainer> entry : account.entrySet()) {
			long containerBytes = bytesUsed(entry.getValue());
			objects += entry.getValue().objects.size();
			bytes += containerBytes;
			if (!entry.getKey().startsWith(prefix) || list.size() >= limit
					|| (query.containsKey("marker") && entry.getKey().compareTo(query.get("marker")) <= 0)) {
				continue;
			}
			list.addObject().put("name", entry.getKey()).put("count", entry.getValue().objects.size())
					.put("bytes", containerBytes);
		}
		Headers headers = exchange.getResponseHeaders();
		headers.set("X-Account-Container-Count", String.valueOf(account.size()));
		headers.set("X-Account-Object-Count", String.valueOf(objects));
		headers.set("X-Account-Bytes-Used", String.valueOf(bytes));
		sendJson(exchange, 200, list);
	}

	private void listObjects(HttpExchange exchange, StoredContainer container, Map<String, String> query)
			throws IOException {
		if (container == null) {
			sendText(exchange, 404, "Not Found");
			return;
		}
		String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
		String delimiter = query.get("delimiter");
		if (query.containsKey("path")) {
			prefix = query.get("path").length() == 0 || query.get("path").endsWith("/")
					? query.get("path") : query.get("path") + "/";
			delimiter = "/";
		}
		String marker = query.get("marker");
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10000;

		ArrayNode list = json.createArrayNode();
		String lastSubdir = null;
		for (Map.Entry<String, StoredObject> entry : container.objects.entrySet()) {
			String name = entry.getKey();
			if (!name.startsWith(prefix) || (marker != null && name.compareTo(marker) <= 0)) {
				continue;
			}
			if (list.size() >= limit) {
				break;
			}
			if (delimiter != null && delimiter.length() > 0) {
				int at = name.indexOf(delimiter, prefix.length());
				if (at >= 0) {
					String subdir = name.substring(0, at + delimiter.length());
					if (!subdir.equals(lastSubdir)) {
						list.addObject().put("subdir", subdir);
						lastSubdir = subdir;
					}
					continue;
				}
			}
			StoredObject stored = entry.getValue();
			list.addObject().put("name", name).put("hash", stored.etag).put("bytes", stored.data.length)
					.put("content_type", stored.contentType)
					.put("last_modified", swiftDate(stored.lastModified));
		}
		containerHeaders(exchange, container);
		sendJson(exchange, 200, list);
	}

	private void createContainer(HttpExchange exchange, TreeMap<String, StoredContainer> account, String name)
			throws IOException {
		boolean created = !account.containsKey(name);
		if (created) {
			account.put(name, new StoredContainer());
		}
		applyContainerMetadata(exchange, account.get(name));
		sendText(exchange, created ? 201 : 202, "");
	}

	private void headContainer(HttpExchange exchange, StoredContainer container) throws IOException {
		if (container == null) {
			sendText(exchange, 404, "");
			return;
		}
		containerHeaders(exchange, container);
		exchange.sendResponseHeaders(204, -1);
	}

	private void updateContainer(HttpExchange exchange, StoredContainer container) throws IOException {
		if (container == null) {
			sendText(exchange, 404, "Not Found");
			return;
		}
		applyContainerMetadata(exchange, container);
		sendText(exchange, 204, "");
	}

	/** Swift merges container metadata: an empty value or an X-Remove- header removes the entry. */
	private static void applyContainerMetadata(HttpExchange exchange, StoredContainer container) {
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			String name = header.getKey();
			String value = header.getValue().isEmpty() ? "" : header.getValue().get(0).trim();
			if (startsWithIgnoreCase(name, CONTAINER_META)) {
				String key = name.substring(CONTAINER_META.length()).toLowerCase(Locale.ROOT);
				if (value.length() == 0) {
					container.metadata.remove(key);
				} else {
					container.metadata.put(key, value);
				}
			} else if (startsWithIgnoreCase(name, REMOVE_CONTAINER_META)) {
				container.metadata.remove(name.substring(REMOVE_CONTAINER_META.length()).toLowerCase(Locale.ROOT));
			}
		}
	}

	private static void containerHeaders(HttpExchange exchange, StoredContainer container) {
		Headers headers = exchange.getResponseHeaders();
		headers.set("X-Container-Object-Count", String.valueOf(container.objects.size()));
		headers.set("X-Container-Bytes-Used", String.valueOf(bytesUsed(container)));
		headers.set("X-Timestamp", timestamp(container.created));
		for (Map.Entry<String, String> entry : container.metadata.entrySet()) {
			headers.set(CONTAINER_META + entry.getKey(), entry.getValue());
		}
	}

	/** A PUT with X-Copy-From ("/container/object") copies that object with its metadata. */
	private void putObject(HttpExchange exchange, TreeMap<String, StoredContainer> account, StoredContainer container,
			String name) throws IOException {
		// The multipart-manifest=put query and the X-Object-Manifest header are ignored, so a
		// large-object manifest is stored as an ordinary object. Swift builds static and dynamic
		// large objects from them.
		byte[] data = readBody(exchange);
		String copyFrom = exchange.getRequestHeaders().getFirst("X-Copy-From");
		StoredObject source = null;
		if (copyFrom != null) {
			String[] from = decode(copyFrom).replaceFirst("^/", "").split("/", 2);
			source = from.length < 2 || !account.containsKey(from[0]) ? null : account.get(from[0]).objects.get(from[1]);
			if (source == null) {
				sendText(exchange, 404, "Not Found");
				return;
			}
			data = source.data;
		}
		String etag = md5(data);
		String expected = exchange.getRequestHeaders().getFirst("ETag");
		if (expected != null && !expected.replace("\"", "").equalsIgnoreCase(etag)) {
			sendText(exchange, 422, "Unprocessable Entity");
			return;
		}
		StoredObject stored = new StoredObject();
		stored.data = data;
		stored.etag = etag;
		stored.lastModified = new Date();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		// Without a Content-Type the object becomes application/octet-stream. Swift first guesses
		// a type from the extension of the object's name.
		stored.contentType = contentType == null ? "application/octet-stream" : contentType;
		stored.metadata = objectMetadata(exchange);
		if (source != null) {
			stored.contentType = contentType == null ? source.contentType : contentType;
			source.metadata.forEach(stored.metadata::putIfAbsent);
		}
		container.objects.put(name, stored);

		exchange.getResponseHeaders().set("ETag", etag);
		exchange.getResponseHeaders().set("Last-Modified", httpDate(stored.lastModified));
		sendText(exchange, 201, "");
	}

	private void getObject(HttpExchange exchange, StoredObject stored, boolean head) throws IOException {
		if (stored == null) {
			sendText(exchange, 404, head ? "" : "Not Found");
			return;
		}
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", stored.contentType);
		headers.set("ETag", stored.etag);
		headers.set("Last-Modified", httpDate(stored.lastModified));
		headers.set("X-Timestamp", timestamp(stored.lastModified));
		headers.set("Accept-Ranges", "bytes");
		for (Map.Entry<String, String> entry : stored.metadata.entrySet()) {
			headers.set(OBJECT_META + entry.getKey(), entry.getValue());
		}
		if (head) {
			headers.set("Content-Length", String.valueOf(stored.data.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		// Accept-Ranges is advertised, but Range and conditional headers such as If-None-Match are
		// ignored, so the whole object always comes back with 200. Swift gives 206 for a range and
		// 304 for a matching If-None-Match.
		exchange.sendResponseHeaders(200, stored.data.length == 0 ? -1 : stored.data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(stored.data);
		out.close();
	}

	/** Swift replaces an object's metadata with the POSTed headers. */
	private void updateObject(HttpExchange exchange, StoredObject stored) throws IOException {
		if (stored == null) {
			sendText(exchange, 404, "Not Found");
			return;
		}
		stored.metadata = objectMetadata(exchange);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null) {
			stored.contentType = contentType;
		}
		sendText(exchange, 202, "");
	}

	/**
	 * A static large object delete: objects here are never manifests, so an existing one is
	 * answered "400 Bad Request" in the bulk answer (jclouds then deletes it plainly), a missing one
	 * is counted as not found.
	 */
	private void deleteManifest(HttpExchange exchange, StoredContainer container, String path, String name)
			throws IOException {
		ObjectNode answer = json.createObjectNode();
		boolean exists = container.objects.containsKey(name);
		answer.put("Number Deleted", 0);
		answer.put("Number Not Found", exists ? 0 : 1);
		answer.put("Response Status", exists ? "400 Bad Request" : "200 OK");
		answer.put("Response Body", "");
		ArrayNode errors = answer.putArray("Errors");
		if (exists) {
			errors.addArray().add("/" + path).add("Not an SLO manifest");
		}
		sendJson(exchange, 200, answer);
	}

	private static TreeMap<String, String> objectMetadata(HttpExchange exchange) {
		TreeMap<String, String> metadata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			if (startsWithIgnoreCase(header.getKey(), OBJECT_META) && !header.getValue().isEmpty()
					&& header.getValue().get(0).trim().length() > 0) {
				metadata.put(header.getKey().substring(OBJECT_META.length()).toLowerCase(Locale.ROOT),
						header.getValue().get(0).trim());
			}
		}
		return metadata;
	}

	// ---- helpers ----

	private static long bytesUsed(StoredContainer container) {
		long bytes = 0;
		for (StoredObject stored : container.objects.values()) {
			bytes += stored.data.length;
		}
		return bytes;
	}

	private static boolean startsWithIgnoreCase(String text, String prefix) {
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	private static String decode(String text) throws IOException {
		return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				query.put(decode(pair), "");
			} else {
				query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return query;
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return body.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	private static String iso8601(Date date) {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date);
	}

	private static String swiftDate(Date date) {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS", date) + "000";
	}

	private static String httpDate(Date date) {
		return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", date);
	}

	private static String timestamp(Date date) {
		return String.format(Locale.ROOT, "%d.%05d", date.getTime() / 1000, (date.getTime() % 1000) * 100);
	}

	private void sendJson(HttpExchange exchange, int code, JsonNode body) throws IOException {
		byte[] bytes = json.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private void sendFault(HttpExchange exchange, int code, String kind, String message) throws IOException {
		ObjectNode fault = json.createObjectNode();
		fault.putObject(kind).put("code", code).put("message", message);
		sendJson(exchange, code, fault);
	}

	private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Arguments: port, user, API key (also its password). */
	public static void main(String[] args) throws IOException {
		CloudFilesServer cloudFiles = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Cloud Files stand-in: run the program with -Drackspace-cloudfiles-us.endpoint="
				+ cloudFiles.identityEndpoint());
	}
}
