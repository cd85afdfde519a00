package unnamed;

/**
 * The optional settings of a TransferJob, created on first use: temp file, move flag, schedule,
 * byte range and the origin MD5.
 */
public final class TransferExtras {
    /**
     * Every field is unset until that setting is used.
     */
    public FileEntry tempFile = null;
    public boolean move = false;
    public TransferSchedule schedule = null;
    public ByteRange range = null;
    public String originMd5 = null;
}
