package unnamed;

/**
 * The settings, under the name the certificate and restore code use.
 */
public class AppSettings extends FtpConfig {
}
