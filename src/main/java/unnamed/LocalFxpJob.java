package unnamed;

/**
 * A site-to-site copy through the local machine (extension type 16).
 */
public class LocalFxpJob extends TransferJob {
}
