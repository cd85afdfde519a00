/*
 * Builds and caches, for the whole process, the SSL key managers and trust managers used for
 * certificate-based HTTPS. registerHttpsScheme locates a trust file and an identity file through
 * CertificateFiles; only if both exist does it register a CertificateSocketFactory for https on
 * port 443 and store that factory in AppSettings. Under a shared lock, getInstance builds a single
 * instance: the JKS identity store becomes key managers, and the trust store becomes trust
 * managers. Those trust managers join the platform defaults with the store's own, wrap each in
 * ValidatingTrustManager, and pass the set through TrustManagerLoader. The initialized flag makes
 * this a one-time build until reset clears it.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class that manages key and trust managers for SSL peer authentication.
 */
public final class SslTrustManagers {

	private static final Log log = LogFactory.getLog(CertificateSocketFactory.class);
	/**
	 * The single monitor that every getInstance call synchronizes on, so concurrent first calls
	 * build only one instance.
	 */
	private static String lock = "";
    /**
     * Stays null until a build finds both files, and is replaced on every rebuild.
     */
    public static SslTrustManagers trustManagerUtil = null;
    /**
     * Set only after both stores load without an exception; while it is false, each getInstance
     * call retries the whole build.
     */
    public static boolean initialized = false;
    
	private String keyStorePath    				= null;
	private String keyStorePassword 			= null;
	private String trustStorePath         		= null;
	private String trustStorePassword 			= null;

	/**
	 * Filled by getInstance; each array stays null when its matching path is null.
	 */
	KeyManager[] keyManagers = null;
	TrustManager[] trustManagers = null;
	
	/**
	 * Registers the HTTPS protocol with a certificate based socket factory
	 * on port 443.
	 */
	public static void registerHttpsScheme() {
        
        // Passing true locates the trust file and false locates the identity file; both lookups
        // use the same directory, file name and password.
        File trustFile = CertificateFiles.locate(true, AppSettings.getInstance().directory,
        		AppSettings.getInstance().getFileName(), AppSettings.getInstance().password);
        File identityFile = CertificateFiles.locate(false, AppSettings.getInstance().directory, 
        		AppSettings.getInstance().getFileName(), AppSettings.getInstance().password);
                
        if ((trustFile != null) && (identityFile != null)) {
			CertificateSocketFactory certificateSocketFactory = new CertificateSocketFactory();
			AppSettings.getInstance().sslSocketFactory = certificateSocketFactory;
			// Registration happens only when both files are found; otherwise only the warning is
			// logged and no https scheme is registered here.
			ProtocolScheme.register("https", new ProtocolScheme("https", certificateSocketFactory, 443));
		}
		else
			log.warn("Failed to load cert files");
	}
	
	/**
	 * Returns the shared instance, loading the key store and the trust store
	 * on first use.
	 */
	public static SslTrustManagers getInstance() {
        synchronized (lock) {
			// The flag is checked inside the lock, so a second thread waiting on it sees the
			// finished build and skips it.
			if (!initialized) {
	        	File trustFile = CertificateFiles.locate(true, AppSettings.getInstance().directory,
	            		AppSettings.getInstance().getFileName(), AppSettings.getInstance().password);
	            File identityFile = CertificateFiles.locate(false, AppSettings.getInstance().directory, 
	            		AppSettings.getInstance().getFileName(), AppSettings.getInstance().password);
		        	
	
				// If either file is missing, nothing is built and the flag stays false, so the
				// call returns the current trustManagerUtil, which is null if no build has ever
				// succeeded.
				if ((trustFile != null) && (identityFile != null)) {
					// The two stores take their passwords from different sources: the identity
					// store uses getKeyStorePassword, while the trust store uses the same
					// AppSettings password given to CertificateFiles.locate.
					SslTrustManagers.trustManagerUtil  = new SslTrustManagers(identityFile
							.getAbsolutePath(), AppSettings.getInstance().getKeyStorePassword(),
							trustFile.getAbsolutePath(), AppSettings.getInstance().password);
		    	
					try {
						if (SslTrustManagers.trustManagerUtil.keyStorePath != null) {
							KeyStore identityStore = SslTrustManagers.loadKeyStore(
									SslTrustManagers.trustManagerUtil.keyStorePath,
									SslTrustManagers.trustManagerUtil.keyStorePassword);
				
							// The certificate chains are listed only when debug logging is enabled
							// and have no effect on the result.
							if (log.isDebugEnabled()) {
								Enumeration<String> aliases = identityStore.aliases();
								while (aliases.hasMoreElements()) {
									String alias = aliases.nextElement();
									Certificate[] chain = identityStore.getCertificateChain(alias);
									if (chain == null)
										continue;
									log.debug("Certificate chain '" + alias + "':");
									for (int i = 0; i < chain.length; i++) {
										if (chain[i] instanceof X509Certificate) {
											X509Certificate x509 = (X509Certificate)chain[i];
											log.debug(" Certificate " + (i+1) + ":");
											log.debug("  Subject DN: " + x509.getSubjectDN());
											log.debug("  Signature Algorithm: " + x509.getSigAlgName());
											log.debug("  Valid from: " + x509.getNotBefore() );
											log.debug("  Valid until: " + x509.getNotAfter());
											log.debug("  Issuer: " + x509.getIssuerDN());
										}
									}
								}
							}
				
							// A null store password gives a null char array, which is passed on
							// unchanged to the key manager factory.
							char[] keyStoreKey = null;
							if (SslTrustManagers.trustManagerUtil.keyStorePassword != null)
								keyStoreKey = SslTrustManagers.trustManagerUtil.keyStorePassword.toCharArray();
							if (identityStore == null)
								throw new IllegalArgumentException("Keystore may not be null");
							log.debug("Initializing key manager");
							KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(
									KeyManagerFactory.getDefaultAlgorithm());
							// The store password also serves as the key-recovery password, so
							// every private key in the identity store must share it.
							kmfactory.init(identityStore, keyStoreKey);
							SslTrustManagers.trustManagerUtil.keyManagers = kmfactory.getKeyManagers();
						}
			    
						if (SslTrustManagers.trustManagerUtil.trustStorePath != null) {
							KeyStore trustStore = SslTrustManagers.loadKeyStore(SslTrustManagers.trustManagerUtil.trustStorePath,
									SslTrustManagers.trustManagerUtil.trustStorePassword);
				
							if (log.isDebugEnabled()) {
								Enumeration<String> aliases = trustStore.aliases();
								while (aliases.hasMoreElements()) {
									String alias = aliases.nextElement();
									log.debug("Trusted certificate '" + alias + "':");
									Certificate trustedcert = trustStore.getCertificate(alias);
									if (trustedcert != null && trustedcert instanceof X509Certificate) {
										X509Certificate x509 = (X509Certificate)trustedcert;
										log.debug("  Subject DN: " + x509.getSubjectDN());
										log.debug("  Signature Algorithm: " + x509.getSigAlgName());
										log.debug("  Valid from: " + x509.getNotBefore() );
										log.debug("  Valid until: " + x509.getNotAfter());
										log.debug("  Issuer: " + x509.getIssuerDN());
									}
								}
							}
			        
							// The trust store password is used here only by TrustManagerLoader;
							// the factories inside createTrustManagers do not use it.
							SslTrustManagers.trustManagerUtil.trustManagers = SslTrustManagers.createTrustManagers(
									trustStore, SslTrustManagers.trustManagerUtil.trustStorePassword);
						}
			    
					} catch (NoSuchAlgorithmException e) {
						log.error(e.getMessage(), e);
						throw new SslConfigurationException("Unsupported algorithm exception: " + e.getMessage());
					} catch (KeyStoreException e) {
						log.error(e.getMessage(), e);
						throw new SslConfigurationException("Keystore exception: " + e.getMessage());
					} catch (GeneralSecurityException e) {
						log.error(e.getMessage(), e);
						throw new SslConfigurationException("Key management exception: " + e.getMessage());
					} catch (IOException e) {
						log.error(e.getMessage(), e);
						throw new SslConfigurationException("I/O error reading keystore/truststore file: " + e.getMessage());
					}
	
					// Reached only when no exception was thrown above.
					SslTrustManagers.initialized = true;
				}
			}
		}
		// Read outside the lock, and may be null.
		return SslTrustManagers.trustManagerUtil;
	}
    
    /**
     * Only clears the flag: the old instance is still held until the next getInstance call
     * rebuilds and replaces it.
     */
    public static void reset() {
    	initialized = false;
    }
    
    /**
     * Constructor.
     *
     * @param keyStorePath
     *          the file that constitutes the keystore (JKS)
     * @param keyStorePassword
     *          the password for the keystore, or null if there is nothing to unlock in the keystore
     * @param trustStorePath
     *          the file that constitutes the truststore (JKS)
     * @param trustStorePassword
     *          the password for the truststore, or null if it's not password-protected
     */
    private SslTrustManagers(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) {
        super();
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
    }
    
    /**
     * Always loads the file as JKS, whatever its extension. With a null password, KeyStore.load
     * skips the integrity check. The finally block closes the stream even when load throws.
     */
    private static KeyStore loadKeyStore(String keystorePath, String password)
    		throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (keystorePath == null)
            throw new IllegalArgumentException("Keystore path may not be null");

        log.debug("Initializing key store");

        KeyStore keystore  = KeyStore.getInstance("jks");
        InputStream instream = null;
        try {
    		instream = new FileInputStream(keystorePath);
            char[] storePassword = null;
            if (password != null)
            	storePassword = password.toCharArray();
            keystore.load(instream, storePassword);
        } finally {
        	if (instream != null)
        		instream.close();
        }
        return keystore;
    }
    
    /**
     * Builds the result from two sources in order: the platform default trust managers first, then
     * the ones from the given store. Any source that yields one X509TrustManager contributes one
     * wrapper, so a typical run collects two. Managers that are not X509TrustManager are dropped.
     */
    private static TrustManager[] createTrustManagers(KeyStore trustStore, String password)
    		throws KeyStoreException, NoSuchAlgorithmException {
        if (trustStore == null)
            throw new IllegalArgumentException("Keystore may not be null");
        log.debug("Initializing trust manager");
        
        List<TrustManager> finalTrustManagers = new ArrayList<TrustManager>();
        
        TrustManager[] tms = null;
        
        try {
            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory use the platform's default trust
            // material. A failure here is only logged, and the list then holds just the store's
            // managers.
            defaultFactory.init((KeyStore)null);
            tms = defaultFactory.getTrustManagers();
        }
        catch (Exception e) {
        	log.error(e.getMessage(), e);
        }
        
        if (tms != null) {
	        for (int i = 0; i < tms.length; i++) {
	            if (tms[i] instanceof X509TrustManager) {
	            	tms[i] = new ValidatingTrustManager((X509TrustManager)tms[i]);
	            	finalTrustManagers.add(tms[i]);
	            }
	        }
        }

        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmfactory.init(trustStore);
        tms = tmfactory.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
            	tms[i] = new ValidatingTrustManager((X509TrustManager)tms[i]);
            	finalTrustManagers.add(tms[i]);
            }
        }
        
        tms = finalTrustManagers.toArray(new TrustManager[finalTrustManagers.size()]);
        
        X509TrustManager[] finalTms = null;
    	// The result is null unless the trust file is found again and TrustManagerLoader
    	// completes.
    	File trustFile = CertificateFiles.locate(true, AppSettings.getInstance().directory,
        		AppSettings.getInstance().getFileName(), AppSettings.getInstance().password);
    	if (trustFile != null) {
		    try {
		    	// TrustManagerLoader receives the combined managers, the store, the trust file
		    	// path, the password as chars, the "JKS" type and the validation timeout from
		    	// AppConstants.
		    	finalTms = TrustManagerLoader.load(tms, trustStore, 
		    		trustFile.getAbsolutePath(), password == null ? null : password.toCharArray(), "JKS", 
		    		AppConstants.getInstance().validationTimeout);
		    } catch (SSLException e) {
				// An SSLException is passed to the notifier when one exists and is otherwise
				// swallowed, which leaves the result null.
				if (AppConstants.getInstance().getNotifier(null) != null)
					AppConstants.getInstance().getNotifier(null).report(e.getMessage());
		    }
    	}
    	
        return finalTms;
    }
}
