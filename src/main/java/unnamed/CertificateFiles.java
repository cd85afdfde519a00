package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The user's trust store and identity store (JKS), kept in the settings folder next to the settings
 * file: "<settings name>.truststore" and "<settings name>.keystore".
 */
public final class CertificateFiles {

	private static final Log log = LogFactory.getLog(CertificateFiles.class);

	private CertificateFiles() {
	}

	/**
	 * Returns the trust store (trust true) or the identity store of the settings folder. A store
	 * that does not exist yet is created empty under the given password; null when that fails.
	 */
	public static File locate(boolean trust, File directory, String fileName, String password) {
		String name = fileName;
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		File file = new File(directory, name + (trust ? ".truststore" : ".keystore"));
		if (file.isFile())
			return file;
		try {
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(null, null);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				store.store(out, password != null ? password.toCharArray() : new char[0]);
			} finally {
				out.close();
			}
			log.info("Created " + file.getAbsolutePath());
			return file;
		} catch (GeneralSecurityException e) {
			log.warn("Cannot create " + file.getAbsolutePath() + ": " + e.getMessage());
		} catch (IOException e) {
			log.warn("Cannot create " + file.getAbsolutePath() + ": " + e.getMessage());
		}
		return null;
	}
}
