package unnamed;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * An X509 trust manager that first checks that every certificate of the peer's chain is within its
 * validity dates, then asks the wrapped manager.
 */
public final class ValidatingTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;

	public ValidatingTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		validate(chain);
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		validate(chain);
		trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	private static void validate(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("Empty certificate chain");
		for (int i = 0; i < chain.length; i++)
			chain[i].checkValidity();
	}
}
