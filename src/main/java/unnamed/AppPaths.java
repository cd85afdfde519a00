package unnamed;

import java.io.File;

/**
 * Where the program keeps its own files: the data folder holds saved queues and the transfer log.
 * The setting data.dir (system property or settings file) names it; by default it is the folder
 * "data" in the settings folder.
 */
public final class AppPaths {

    public static File getDataDir() {
        FtpConfig config = FtpConfig.getInstance();
        // data.dir overrides the default, which is the "data" folder inside config.directory.
        File dir = new File(config.get("data.dir", new File(config.directory, "data").getPath()));
        // The folder is created on every call when it is missing. The File is returned even when
        // it could not be made.
        dir.mkdirs();
        return dir;
    }

    /**
     * The CSV log that each finished transfer is appended to.
     */
    public static File getTransferLog() {
        return new File(getDataDir(), "transfer-log.csv");
    }
}
