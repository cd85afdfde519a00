package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's settings, read from settings.properties in the settings folder (the system
 * property settings.dir, else ~/.unnamed). AppSettings is the same settings.
 */
public class FtpConfig {

	private static Log log = LogFactory.getLog(FtpConfig.class);
	private static AppSettings instance = null;

	/** the settings folder */
	public File directory;
	/** the password of the certificate stores */
	public String password;
	public Object sslSocketFactory = null;
	public boolean glacierQuotaEnabled;
	public int glacierQuotaWindowMb;
	public String cipherSalt;
	public String cipherIv;
	/** true when the settings file was there at start */
	public boolean saved;
	private final Properties values = new Properties();

	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
			instance.load();
		}
		return instance;
	}

	public static AppSettings instance() {
		return getInstance();
	}

	final void load() {
		directory = new File(System.getProperty("settings.dir", System.getProperty("user.home") + File.separator + ".unnamed"));
		File file = new File(directory, getFileName());
		saved = file.exists();
		if (saved) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}
		password = get("keystore.password", "changeit");
		glacierQuotaEnabled = Boolean.parseBoolean(get("glacier.quota.enabled", "false"));
		glacierQuotaWindowMb = StringUtil.parseInt(get("glacier.quota.window.mb", "1024"), 1024);
		cipherSalt = get("cipher.salt", null);
		cipherIv = get("cipher.iv", null);
	}

	/**
	 * A setting: the system property of that name first, then the settings file.
	 */
	public final String get(String key, String defaultValue) {
		return System.getProperty(key, values.getProperty(key, defaultValue));
	}

	public final void set(String key, String value) {
		values.setProperty(key, value);
	}

	public final void save() throws IOException {
		directory.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(directory, getFileName()))) {
			values.store(out, null);
		}
		saved = true;
	}

	public final String getFileName() {
		return "settings.properties";
	}

	public final String getKeyStorePassword() {
		return get("identity.password", password);
	}

	/** seconds between two connect attempts */
	public final int getRetryDelay() {
		return StringUtil.parseInt(get("retry.delay", "5"), 5);
	}

	public final String getTempFolderPath() {
		return get("temp.folder", null);
	}

	public static String getDefaultTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	public final SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	public final SimpleDateFormat getDateFull() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public final Font getTableFont() {
		return new Font(Font.DIALOG, Font.PLAIN, 12);
	}

	public final Color backgroundColor() {
		return Color.WHITE;
	}

	public final Color getTableBackground() {
		return Color.WHITE;
	}

	public final Color getTransferListColor() {
		return Color.WHITE;
	}

	public final Color getFieldBackground() {
		return Color.WHITE;
	}

	public final Color getStripeColor() {
		return new Color(240, 244, 250);
	}

	public final Color getLinkForeground() {
		return Color.BLUE;
	}
}
