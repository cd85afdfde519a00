/*
 * Delegates every socket and cipher-suite call to the socket factory of one TLS context.
 * getContext builds that context on first use from the key and trust managers of SslTrustManagers,
 * and later calls reuse it. The context presents the user's identity store and checks peers
 * against the user's trust store. Any failure to build it surfaces as an unchecked
 * SslConfigurationException thrown from whichever call first needs a socket.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL sockets that present the user's identity store and check the peer against the user's trust
 * store, both as SslTrustManagers loads them from the settings folder on first use.
 */
public final class CertificateSocketFactory extends SSLSocketFactory {

	private SSLContext context = null;

	public CertificateSocketFactory() {
	}

	/** The TLS context over SslTrustManagers' key and trust managers, built on first use. */
	public synchronized SSLContext getContext() {
		// The synchronized null check builds the context once. A failed build leaves it null, so
		// the next call tries again.
		if (context == null) {
			SslTrustManagers managers = SslTrustManagers.getInstance();
			if (managers == null)
				throw new SslConfigurationException("The certificate files were not found");
			try {
				SSLContext tls = SSLContext.getInstance("TLS");
				// A null SecureRandom lets TLS use the platform's default source.
				tls.init(managers.keyManagers, managers.trustManagers, null);
				context = tls;
			} catch (GeneralSecurityException e) {
				throw new SslConfigurationException("Cannot initialize TLS: " + e.getMessage());
			}
		}
		return context;
	}

	public String[] getDefaultCipherSuites() {
		return getContext().getSocketFactory().getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return getContext().getSocketFactory().getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over an already connected socket. With autoClose, closing the TLS socket also
	 * closes the one beneath it.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return getContext().getSocketFactory().createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return getContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return getContext().getSocketFactory().createSocket(address, port, localAddress, localPort);
	}
}
