package unnamed;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the trust manager the SSL connections use: a peer is trusted when one of the given
 * managers (the platform's and the user's trust store's) trusts it, and refused otherwise with the
 * last manager's reason.
 */
public final class TrustManagerLoader {

	private TrustManagerLoader() {
	}

	public static X509TrustManager[] load(TrustManager[] managers, KeyStore trustStore, String trustPath,
			char[] password, String type, int timeout) throws SSLException {
		final List<X509TrustManager> x509 = new ArrayList<X509TrustManager>();
		for (int i = 0; i < managers.length; i++) {
			if (managers[i] instanceof X509TrustManager)
				x509.add((X509TrustManager) managers[i]);
		}
		if (x509.isEmpty())
			throw new SSLException("No X509 trust manager to load");
		if (!trustStore.getType().equalsIgnoreCase(type))
			throw new SSLException("The trust store " + trustPath + " is " + trustStore.getType() + ", not " + type);
		return new X509TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				CertificateException failure = null;
				for (X509TrustManager manager : x509) {
					try {
						manager.checkClientTrusted(chain, authType);
						return;
					} catch (CertificateException e) {
						failure = e;
					}
				}
				throw failure;
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				CertificateException failure = null;
				for (X509TrustManager manager : x509) {
					try {
						manager.checkServerTrusted(chain, authType);
						return;
					} catch (CertificateException e) {
						failure = e;
					} catch (RuntimeException e) {
						// A manager over an empty store fails this way rather than refusing.
						failure = new CertificateException(e.getMessage(), e);
					}
				}
				throw failure;
			}

			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> issuers = new ArrayList<X509Certificate>();
				for (X509TrustManager manager : x509) {
					for (X509Certificate issuer : manager.getAcceptedIssuers())
						issuers.add(issuer);
				}
				return issuers.toArray(new X509Certificate[issuers.size()]);
			}
		} };
	}
}
