package unnamed;

import java.io.File;

/**
 * The user's trust store and identity store (JKS), kept in the settings folder next to the settings
 * file: "<settings name>.truststore" and "<settings name>.keystore".
 */
public final class CertificateFiles {

	private CertificateFiles() {
	}

	/**
	 * Returns the trust store (trust true) or the identity store of the settings folder, or null
	 * when that file is not there.
	 */
	public static File locate(boolean trust, File directory, String fileName, String password) {
		String name = fileName;
		// The extension is removed, so "settings.xml" gives "settings.truststore". With dot > 0, a
		// name like ".rc" stays whole.
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		File file = new File(directory, name + (trust ? ".truststore" : ".keystore"));
		// A folder of that name also gives null.
		return file.isFile() ? file : null;
	}
}
