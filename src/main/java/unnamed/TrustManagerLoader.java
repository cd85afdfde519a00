package unnamed;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the trust manager the SSL connections use: a peer chain is trusted when one of the given
 * managers trusts it, or when its certificate is in the user's trust store; otherwise the user is
 * asked, and a certificate accepted for always is added to the trust store and saved to its file.
 * The question closes itself, as a refusal, after the validation timeout in milliseconds.
 */
public final class TrustManagerLoader {

	private static final Log log = LogFactory.getLog(TrustManagerLoader.class);

	private TrustManagerLoader() {
	}

	public static X509TrustManager[] load(TrustManager[] managers, KeyStore trustStore, String trustPath,
			char[] password, String type, int timeout) throws SSLException {
		List<X509TrustManager> x509 = new ArrayList<X509TrustManager>();
		for (int i = 0; i < managers.length; i++) {
			if (managers[i] instanceof X509TrustManager)
				x509.add((X509TrustManager) managers[i]);
		}
		if (x509.isEmpty())
			throw new SSLException("No X509 trust manager to load");
		// The store is saved back to its file as it is when a certificate is accepted.
		if (!trustStore.getType().equalsIgnoreCase(type))
			throw new SSLException("The trust store " + trustPath + " is " + trustStore.getType() + ", not " + type);
		return new X509TrustManager[] { new StoreTrustManager(x509, trustStore, trustPath, password, timeout) };
	}

	private static final class StoreTrustManager implements X509TrustManager {

		private final List<X509TrustManager> managers;
		private final KeyStore trustStore;
		private final String trustPath;
		private final char[] password;
		private final int timeout;
		/** Certificates accepted for this run only. */
		private final Set<X509Certificate> acceptedOnce = new HashSet<X509Certificate>();

		StoreTrustManager(List<X509TrustManager> managers, KeyStore trustStore, String trustPath,
				char[] password, int timeout) {
			this.managers = managers;
			this.trustStore = trustStore;
			this.trustPath = trustPath;
			this.password = password;
			this.timeout = timeout;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			CertificateException failure = null;
			for (X509TrustManager manager : managers) {
				try {
					manager.checkClientTrusted(chain, authType);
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

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			CertificateException failure = null;
			for (X509TrustManager manager : managers) {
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
			X509Certificate peer = chain[0];
			synchronized (this) {
				try {
					if (trustStore.getCertificateAlias(peer) != null || acceptedOnce.contains(peer))
						return;
				} catch (KeyStoreException e) {
					log.error(e.getMessage(), e);
				}
				int answer = ask(peer, failure.getMessage());
				if (answer == 1) {
					acceptedOnce.add(peer);
					return;
				}
				if (answer == 0) {
					save(peer);
					return;
				}
			}
			throw failure;
		}

		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = new ArrayList<X509Certificate>();
			for (X509TrustManager manager : managers) {
				X509Certificate[] accepted = manager.getAcceptedIssuers();
				for (int i = 0; i < accepted.length; i++)
					issuers.add(accepted[i]);
			}
			return issuers.toArray(new X509Certificate[issuers.size()]);
		}

		private void save(X509Certificate peer) throws CertificateException {
			try {
				trustStore.setCertificateEntry(peer.getSubjectX500Principal().getName() + " "
						+ peer.getSerialNumber().toString(16), peer);
				OutputStream out = new FileOutputStream(trustPath);
				try {
					trustStore.store(out, password);
				} finally {
					out.close();
				}
				log.info("Added " + peer.getSubjectX500Principal().getName() + " to " + trustPath);
			} catch (GeneralSecurityException e) {
				throw new CertificateException("Cannot save the trust store: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new CertificateException("Cannot save the trust store: " + e.getMessage(), e);
			}
		}

		/** 0 = always, 1 = this time, anything else = refused (also when headless or timed out). */
		private int ask(final X509Certificate peer, final String reason) {
			if (GraphicsEnvironment.isHeadless())
				return -1;
			final int[] answer = { -1 };
			Runnable question = new Runnable() {
				public void run() {
					Object[] options = { MessageTranslator.translate("Always"),
							MessageTranslator.translate("This time"), MessageTranslator.translate("cancel") };
					final JOptionPane pane = new JOptionPane(
							MessageTranslator.translate("The server certificate is not trusted") + ":\n"
									+ peer.getSubjectX500Principal().getName() + "\n"
									+ MessageTranslator.translate("Issuer") + ": "
									+ peer.getIssuerX500Principal().getName() + "\n"
									+ MessageTranslator.translate("Valid until") + ": " + peer.getNotAfter() + "\n"
									+ reason + "\n\n" + MessageTranslator.translate("Trust this certificate?"),
							JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[2]);
					final JDialog dialog = pane.createDialog(MessageTranslator.translate("Certificate"));
					Timer timer = new Timer(timeout, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					});
					timer.setRepeats(false);
					if (timeout > 0)
						timer.start();
					dialog.setVisible(true);
					timer.stop();
					Object value = pane.getValue();
					for (int i = 0; i < 2; i++) {
						if (options[i].equals(value))
							answer[0] = i;
					}
					dialog.dispose();
				}
			};
			try {
				if (SwingUtilities.isEventDispatchThread())
					question.run();
				else
					SwingUtilities.invokeAndWait(question);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			return answer[0];
		}
	}
}
