package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A URL scheme with the socket factory and default port its connections use. Registering "https"
 * makes the program's HTTPS connections use that factory.
 */
public final class ProtocolScheme {

	private static final Map<String, ProtocolScheme> schemes = new HashMap<String, ProtocolScheme>();

	final String name;
	final SSLSocketFactory socketFactory;
	final int defaultPort;

	public ProtocolScheme(String name, SSLSocketFactory socketFactory, int defaultPort) {
		this.name = name;
		this.socketFactory = socketFactory;
		this.defaultPort = defaultPort;
	}

	public static synchronized void register(String name, ProtocolScheme scheme) {
		// A second register under the same name replaces the first.
		schemes.put(name, scheme);
		// For "https" this sets the JVM-wide default for HttpsURLConnections opened afterwards
		// anywhere in the program.
		if ("https".equals(name))
			HttpsURLConnection.setDefaultSSLSocketFactory(scheme.socketFactory);
	}
}
