/*
 * Models one queued operation on files or sites (download, upload, site-to-site FXP, local copy,
 * sync, delete, chmod and the like) together with its status, retry count and byte progress. Jobs
 * are rebuilt by create, which splits a comma separated key=value options string, lets
 * createByType pick a subclass from the extension type, seeds progress and then hands the map to
 * applyOptions; toOptionsString writes the same keys back so the two must stay in step.
 * getDirection derives the operation kind from extensionType or from which of source and target
 * are remote, and usesTempFile, countRetry, toCsvLine and describe all branch on it. Rarely used
 * settings (temp file, move flag, schedule, byte range, origin MD5) sit in a lazily created extras
 * object. The running flag is changed only under the object lock by tryStart and clearRunning, and
 * tryStart asks the task registry whether a job that belongs to a task may start.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferJob {
    /**
     * One logger shared by all jobs; the temp file, cipher, CSV and direction code report failures
     * here instead of throwing.
     */
    static Log LOG = LogFactory.getLog(TransferJob.class);
    public static final String INNER_DELIM = ";";
    
    /**
     * Status codes kept in the status field; getStatusText renders queuing, transfering and fail,
     * and any other value, success included, renders as an empty string.
     */
    public static final short STATUS_TRANSFERING = 1;
    public static final short STATUS_QUEUING = 2;
    public static final short STATUS_FAIL = 4;
    public static final short STATUS_SUCCESS = 6;

    /**
     * Operation kinds returned by getDirection; the retry, CSV, description and temp file logic
     * all switch on these values.
     */
    public static final short DIRECTION_DOWNLOAD = 0;
    public static final short DIRECTION_UPLOAD = 1;
    public static final short DIRECTION_LOCAL = 2;
    public static final short DIRECTION_FXP = 3;
    public static final short DIRECTION_SYNC = 4;
    public static final short DIRECTION_DELETE = 5;
    public static final short DIRECTION_CHMOD = 6;
    public static final short DIRECTION_METADATA = 8;
    public static final short DIRECTION_SEND_COMMAND = 9;
    public static final short DIRECTION_COMPUTE_CHECKSUM = 10;
    public static final short DIRECTION_MAKE_DIR = 11;
    public static final short DIRECTION_MFMT = 12;
    public static final short DIRECTION_RESTORE_OBJECT = 13;
    
    /**
     * getDirection returns this when a source or target is missing or when a remote file would be
     * downloaded into an archive.
     */
    public static final short DIRECTION_ERROR = -1;
    
    /**
     * Keys of the options string read by create and applyOptions and written by toOptionsString;
     * of these, applyOptions itself reads ov, et, ln, tf, gjid, tid, omd, tmv, se, si, st, sre,
     * sit and ri, and create reads to and et to choose the class.
     */
    public static final String OPTION_OVERWRITE = "ov";
    public static final String OPTION_CAT = "cat";
    public static final String OPTION_LINK_NAME = "ln";
    public static final String OPTION_TEMP_FILE = "tf";
    public static final String OPTION_EXTENSION_TYPE = "et";
    public static final String OPTION_ORIGIN_FILE_MD5 = "omd";
    public static final String OPTION_TO_MOVE = "tmv";
    public static final String OPTION_SCHEDULE_ENABLE = "se";
    public static final String OPTION_SCHEDULE_TIME = "st";
    public static final String OPTION_SCHEDULE_INTERVAL = "si";
    public static final String OPTION_SCHEDULE_REPEAT_ENABLE = "sre";
    public static final String OPTION_SCHEDULE_INTERVAL_TYPE = "sit";
    public static final String OPTION_INCLUDE_SUB_DIR = "isd"; // Include subfolder
    public static final String OPTION_FOLLOW_SYM_LINKS = "fsl"; // Follow symbol links
    public static final String OPTION_IS_CASE_SENSITIVE = "ics";
    public static final String OPTION_ASYMMETRIC_MIRROR = "am";
    public static final String OPTION_MIRROR_DIR = "md";
    public static final String OPTION_DELETE_UNNECESSARY = "du";
    public static final String OPTION_COMPARE_CONTENT = "cc";
    public static final String OPTION_IGNORE_DATE = "id";
    public static final String OPTION_OVERWRITE_WHEN_MIRROR = "owm";
    public static final String OPTION_INCLUDE_MASK = "im";
    public static final String OPTION_EXCLUDE_MASK = "em";
    public static final String OPTION_IS_FILTER_LAST_MODIFIED = "ifl";
    public static final String OPTION_LAST_MODIFIED_INTERVAL_COUNT = "lic";
    public static final String OPTION_LAST_MODIFIED_INTERVAL_TYPE = "lit";    
    public static final String OPTION_SYNC_LOCAL_FXP = "lfxp";
    public static final String OPTION_CHMOD_PERMISSION = "chp";
    public static final String OPTION_S3_PERMISSION = "s3p";
    public static final String OPTION_GS_PERMISSION = "gsp";
    public static final String OPTION_JCLOUD_PERMISSION = "jcp";
    public static final String OPTION_PERMISSION_OWNERID = "poi";
    public static final String OPTION_PERMISSION_OWNERDISP = "pod";
    public static final String OPTION_PERMISSION_INHERITANCE = "pi";
    public static final String OPTION_RECURSIVE = "rec";
    public static final String OPTION_COMMAND = "cmd";
    public static final String OPTION_MFMT = "mfmt";
    public static final String OPTION_MULTI_UPLOAD_PART_INDEX = "mupi";
    public static final String OPTION_MULTI_UPLOAD_PART_SIZE = "mups";
    public static final String OPTION_MULTI_UPLOAD_FILE_LENGTH = "mul";
    public static final String OPTION_MULTI_UPLOAD_STEP = "mus";
    public static final String OPTION_MULTI_UPLOAD_ID = "mui";
    public static final String OPTION_MULTI_UPLOAD_CHECKSUM = "muc";
    public static final String OPTION_METADATA_KEY = "mk";
    public static final String OPTION_METADATA_VALUE = "mv";
    public static final String OPTION_METADATA_REMOVE_KEY = "mrk";
    public static final String OPTION_METADATA_REMOVE_VALUE = "mrv";
    
    /**
     * Among these Glacier keys, only gjid is read here (into jobId) and written back by
     * toOptionsString.
     */
    public static final String OPTION_GLACIER_JOB_ID = "gjid";
    public static final String OPTION_GLACIER_JOB_STATUS_CODE = "gjsc";
    public static final String OPTION_GLACIER_JOB_CREATION_DATE = "gjcd";
    public static final String OPTION_GLACIER_INVENTORY_RETRIEVAL = "gir";
    public static final String OPTION_GLACIER_LAST_CHECK_DATE = "glcd";
    public static final String OPTION_GLACIER_RETRIEVAL_TIER = "grt";
    public static final String OPTION_GLACIER_STORAGE_CLASS = "gsc";
    public static final String OPTION_GLACIER_RESTORE_DAY = "grd";

    public static final String OPTION_MULTI_DOWNLOAD_PART_SIZE = "mdps";
    public static final String OPTION_MULTI_DOWNLOAD_FILE_LENGTH = "mdl";

    public static final String OPTION_LOCAL_FXP = "lfxp";

    /**
     * Value is a byte range string: applyOptions passes it to the ByteRange constructor and
     * toOptionsString writes it back with toRangeString.
     */
    public static final String OPTION_RANGE_INFO = "ri";
    
    /**
     * tid is parsed into taskId, with negative or unparsable values ignored; to parsed as true
     * makes create build a TaskJob instead of a type-specific job.
     */
    public static final String OPTION_TASK_ID = "tid";
    public static final String OPTION_TASK_OPERATION = "to"; 
    public static final String OPTION_TASK_TOTAL_ITEM_NUMBER = "ttn";
    public static final String OPTION_TASK_TOTAL_CHILD_ITEM_NUMBER = "tcn";
    public static final String OPTION_TASK_STRONG_DEPENDENCY = "tsd";
    public static final String OPTION_TASK_OPERATION_DEPENDENCY = "tod";

    /**
     * Values for extensionType: createByType maps many of them to a subclass, getDirection maps
     * some straight to a direction, and toOptionsString writes et only when the value is above
     * unknown (0).
     */
    public static final short EXTENSION_TYPE_UNKNOWN = 0;
    public static final short EXTENSION_SYNC = 1;
    public static final short EXTENSION_TYPE_DELETE = 2;
    public static final short EXTENSION_TYPE_VIEW = 3;
    public static final short EXTENSION_TYPE_EDIT = 4;
    public static final short EXTENSION_SITES_BACKUP = 5;
    public static final short EXTENSION_TYPE_DIFF = 6;
    public static final short EXTENSION_TYPE_CHMOD = 7;
    public static final short EXTENSION_TYPE_MOVE_TO = 8;
    public static final short EXTENSION_METADATA = 9;
    public static final short EXTENSION_SEND_COMMAND = 10;
    public static final short EXTENSION_MFMT = 11;
    public static final short EXTENSION_MULTI_UPLOAD_CHILD = 12;
    public static final short EXTENSION_MULTI_UPLOAD_PARENT = 13;
    public static final short EXTENSION_GLACIER_DOWNLOAD = 14;
    public static final short EXTENSION_COMPUTE_CHECKSUM = 15;
    public static final short EXTENSION_LOCAL_FXP = 16;
    public static final short EXTENSION_MULTI_DOWNLOAD_PARENT = 17;
    public static final short EXTENSION_TYPE_MKDIR = 18;
    public static final short EXTENSION_RESTORE_OBJECT = 19;

    /**
     * Glacier job states; createByType turns a fresh Glacier download that starts out as pooling
     * into not started.
     */
    public static final short GLACIER_STATUS_UNKNOWN = 0;
    public static final short GLACIER_STATUS_NOT_STARTED = 1;
    public static final short GLACIER_STATUS_INPROGRESS = 2;
    public static final short GLACIER_STATUS_SUCCEEDED = 3;
    public static final short GLACIER_STATUS_FAILED = 4;
    public static final short GLACIER_STATUS_POOLING = 5;
    
    /**
     * Retrieval tiers; describe prints Standard, Expedited or Bulk and throws
     * IllegalArgumentException for any other value.
     */
    public static final short GLACIER_RETRIEVE_TIER_STANDARD = 0;
    public static final short GLACIER_RETRIEVE_TIER_EXPEDITED = 1;
    public static final short GLACIER_RETRIEVE_TIER_BULK = 2;
    
    /**
     * Indexes into the row array used for the CSV log; they must stay distinct and below
     * LOG_COL_MAX, because both getCsvHeader and toCsvLine allocate exactly LOG_COL_MAX slots.
     */
    public static final short LOG_COL_DIRECTION = 0;
    public static final short LOG_COL_TIMESTAMP = 1;
    public static final short LOG_COL_SRC_SITE = 2;
    public static final short LOG_COL_SRC_PATH = 3;
    public static final short LOG_COL_TGT_SITE = 4;
    public static final short LOG_COL_TGT_PATH = 5;
    public static final short LOG_COL_LENGTH = 6;
    public static final short LOG_COL_METADATA = 7;

    /**
     * Size of the header and row arrays; a new column needs a new index below this value and this
     * value raised to match.
     */
    public static final short LOG_COL_MAX = 8;

    /**
     * Header texts placed by getCsvHeader at the index of the matching LOG_COL constant.
     */
    public static final String LOG_COL_HEADER_DIRECTION = "Direction";
    public static final String LOG_COL_HEADER_TIMESTAMP = "Timestamp";
    public static final String LOG_COL_HEADER_SRC_SITE = "Source Site";
    public static final String LOG_COL_HEADER_SRC_PATH = "Source Path";
    public static final String LOG_COL_HEADER_TGT_SITE = "Target Site";
    public static final String LOG_COL_HEADER_TGT_PATH = "Target Path";
    public static final String LOG_COL_HEADER_LENGTH = "File Length";
    public static final String LOG_COL_HEADER_METADATA = "Metadata";
    
	/**
	 * Markers that start the direction column in toCsvLine; for site transfers the site's protocol
	 * code is appended, or LOG_SITE_UNKNOWN when the side is not an FtpSite, so a download from an
	 * FtpSite reads as "v" followed by its code.
	 */
	public static final String LOG_DIRECTION_UPLOAD = "^";
	public static final String LOG_DIRECTION_DOWNLOAD = "v";
	public static final String LOG_DIRECTION_DELETE = "d";
	public static final String LOG_DIRECTION_MKDIR = "m";
	public static final String LOG_DIRECTION_FXP = "x";
	public static final String LOG_DIRECTION_MOVE_TO = "r";
	public static final String LOG_DIRECTION_LOCAL_TRANSFER = "l";
	public static final String LOG_DIRECTION_SYNC = "s";
	public static final String LOG_SITE_UNKNOWN = "?";

    /**
     * createCipherFor builds AES parameters only for paths ending in this suffix, compared
     * case-insensitively.
     */
    public static final String LOCAL_ENCRYPTION_FILENAME_EXTENSION = ".aes";
    public static final String LOCAL_TMP_FILENAME_EXTENSION = ".tmp";
    
    /**
     * Shared by getCsvHeader and toCsvLine so that header and rows use the same quoting and
     * separators.
     */
    public static CsvLineBuilder csvLineBuilder = new CsvLineBuilder();

    /**
     * Where the job reads from; whether it is remote decides, with targetSite, the direction of
     * jobs whose extension type has no fixed direction.
     */
    public FileEntry sourceSite = null;

    public FileEntry targetSite = null;

    /**
     * New jobs start queued; create overwrites this with the status it is given, and countRetry
     * moves it to fail once retries run out.
     */
    public short status = STATUS_QUEUING;
    public int retryCount = 0;
    /**
     * The start value is below -2, so getThreadName reports the unknown-thread text until a thread
     * index is assigned.
     */
    short threadIndex = -32768;

    long startOffset = 0; // Added to the reported bytes to get {@link transferredBytes}
    long transferredBytes = 0; // The transferred bytes of this transfer task based on {@link startOffset}
    long lastReportedBytes = 0; // The transferred bytes of previous call of {@link addProgress()}
    /**
     * Returned by getProgressRatio only for jobs with no source that are not multipart parts;
     * byte-based jobs compute their ratio from transferredBytes instead.
     */
    double progress = 0;

    long pendingBytes = 0;
    long totalLength = 0;

    /**
     * Filled from the gjid option, written back by toOptionsString and shown by describeFull for
     * downloads.
     */
    private String jobId = null;

    /**
     * Set to the exception message when the range option cannot be parsed in applyOptions.
     */
    public String errorMessage = "";
    String remoteDir = "";
    String remoteName = "";
    String localPath = "";
    String filterPattern = "";
    String note = "";

    int lastFileIndex = -1;
    /**
     * Running total of the deltas passed through addProgress; each call adds the difference from
     * the previous count, so the total follows the latest count.
     */
    private long reportedBytes = 0;

    /**
     * Parsed from ov and then from the key "overwrite", so the latter wins when both are present;
     * toOptionsString keeps only the values 1, 2, 3 and 5.
     */
    public short overwritePolicy = 0;

    // Optional settings, created on first use
    private TransferExtras extras = null;
    /**
     * Chosen by createByType and applyOptions; it selects the subclass, fixes getDirection for
     * many types and gates the subclass casts in describe, getLength and countRetry.
     */
    public short extensionType = EXTENSION_TYPE_UNKNOWN;
    public FolderHandle sourceHost = null;
    public FolderHandle targetHost = null;
    // Id of the task this job belongs to, null if none
    Integer taskId = null;

    /**
     * Changed only inside the synchronized tryStart and clearRunning, so at most one caller at a
     * time can see tryStart return true.
     */
    protected boolean running = false;

    /**
     * Plain flag stored and returned by the accessors at the end of the class; nothing else in
     * this class reads it.
     */
    private boolean paused = false;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * A non-null file forces extras into existence, while clearing only touches extras that
     * already exist, so a job that never had a temp file stays without an extras object.
     */
    public final void setTempFile(FileEntry tempFile) {
        if (tempFile != null) {
            this.ensureExtras().tempFile = tempFile;
        } else if (this.extras != null) {
            this.extras.tempFile = null;
        }
    }

    public final FileEntry getTempFile() {
        return this.extras == null ? null : this.extras.tempFile;
    }

    /**
     * Tries the configured temp folder, or the default one when none is set, and on any failure
     * falls back to the source path plus ".tmp" (for example /data/a.bin becomes /data/a.bin.tmp).
     * When both attempts fail it returns null and leaves any previously stored temp file
     * untouched.
     */
    public final FileEntry createTempFile() {
        String prefix = "crossftp";
        String suffix = ".tmp";
        FileEntry newTempFile = null;
        try {
            String tempFolderPath = FtpConfig.getInstance().getTempFolderPath();
            if (tempFolderPath == null) {
                tempFolderPath = FtpConfig.getDefaultTempDir();
            }
            // File.createTempFile makes a new empty file named from the prefix, a generated part
            // and the suffix, and throws when the folder cannot be written.
            File tempFile = File.createTempFile(prefix, suffix, new File(tempFolderPath));
            newTempFile = FileEntry.fromFile(tempFile);
        } catch (Exception e) {
            LOG.error("Failed to create file in tmp folder, try to use the same folder. " + e.getMessage());
            // Fall back to a temp file next to the source file
            newTempFile = FileEntry.fromPath(sourceSite.getPath() + suffix);
            // The fallback reads sourceSite, so this path needs a source file on the job.
            boolean success = false;
            try {
                success = newTempFile.createNewFile();
            } catch (IOException | FtpAbortException e1) {
                LOG.error(e1);
                SiteRegistry.getInstance().forFolder((FolderHandle) null).showError("Failed to create temp file: " + e1.getMessage() + "; "
                        + "Please go Tools -> Global Options -> General -> Temp File Folder to choose a proper folder to put CrossFTP's temp files.");
            }
            // A fallback that was not created, whether createNewFile returned false or threw, is
            // dropped so the caller gets null rather than a file that does not exist.
            if (!success) {
                newTempFile = null;
            }
        }
        if (newTempFile != null) {
            setTempFile(newTempFile);
        }
        return newTempFile;
    }

    /**
     * Whether the transfer goes through the temp file instead of the real
     * source or target file.
     *
     * @return
     */
    public final boolean usesTempFile() {
        // Only two cases answer true: a whole-file download from a secure site or a passwordless
        // SFTP site, and an upload to such a site. Ranged downloads and Glacier downloads that are
        // ignoring retrieval always answer false, and every other direction answers false.
        switch (getDirection()) {
        case TransferJob.DIRECTION_DOWNLOAD:
            // A download limited to a byte range writes into the real target, never through the
            // temp file.
            if (getRange() != null) {
                return false;
            }
            // The source's site is cast to FtpSite, so a download needs an FtpSite or null here;
            // null answers false.
            FtpSite s = (FtpSite) this.sourceSite.getSite();
            if (s == null) {
                return false;
            }
            // No need to set source site to need transfering mode for glacier download job if it is not ready
            if (this instanceof GlacierDownloadJob) {
                if (((GlacierDownloadJob) this).ignoreRetrieval) {
                    return false;
                }
            }
            if (s.isSecureSite() || (s.isSftp() && s.isPasswordless())) {
                return true;
            }
            break;
        case TransferJob.DIRECTION_UPLOAD:
            // Same test as for downloads, but on the target, because for an upload the remote side
            // is the target.
            s = (FtpSite) this.targetSite.getSite();
            if (s == null) {
                return false;
            }
            if (s.isSecureSite() || (s.isSftp() && s.isPasswordless())) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Create cipher encrypt/decrypt holder
     * @param site
     * @param path
     * @return
     */
    public static CipherHolder createCipherFor(FtpSite site, String path) {
        // The suffix test is case-insensitive, so "report.AES" also gets AES parameters. The key
        // comes from the site and the salt and IV from FtpSite's static values, with 256 as the
        // key size; any exception is logged and the method falls back to a holder with null
        // parameters.
        if (path.toLowerCase().endsWith(LOCAL_ENCRYPTION_FILENAME_EXTENSION)) {
            try {
                AesParams params = new AesParams(site.getCipherKey(), FtpSite.getCipherSalt(), FtpSite.getCipherIv(), 256);
                return new CipherHolder(false, params);
            } catch (Exception e) {
                LOG.error(e, e);
            }
        }
        
        return new CipherHolder(false, null);
    }
    /**
     * Re-runs usesTempFile on each call, so changing the range, the sites or the extension type
     * changes which file is returned; when the temp file is needed but not yet created this
     * returns null.
     */
    public final FileEntry getSourceFile() {
        // Both getters follow usesTempFile, so with no temp file set they may return null.
        return this.usesTempFile() ? this.getTempFile() : sourceSite;
    }

    /**
     * Follows the same rule as getSourceFile, so while usesTempFile is true both getters return
     * the same temp file.
     */
    public final FileEntry getTargetFile() {
        return this.usesTempFile() ? this.getTempFile() : targetSite;
    }

    /**
     * Jobs without a task id have no linked task; otherwise the task is looked up by id in the
     * callback's registry and may still be null.
     */
    public final TaskJob findLinkedJob(TaskCallback taskCallback) {
        if (this.taskId == null) {
            return null;
        }
        return taskCallback.registry.findTask(this.taskId);
    }

    // Extras are created lazily
    private TransferExtras ensureExtras() {
        if (extras == null) {
            extras = new TransferExtras();
        }
        return extras;
    }

    /**
     * Setting false never allocates extras; it only clears a flag that was stored before.
     */
    public final void setMove(boolean move) {
        if (move) {
            ensureExtras().move = move;
        } else if (this.extras != null) {
            this.extras.move = false;
        }
    }

    /**
     * No extras means no move was ever requested, so false is returned.
     */
    public final boolean isMove() {
        return this.extras == null ? false : this.extras.move;
    }

    public final void setSchedule(TransferSchedule schedule) {
        if (schedule != null) {
            ensureExtras().schedule = schedule;
        } else if (this.extras != null) {
            this.extras.schedule = null;
        }
    }

    public final TransferSchedule getSchedule() {
        return this.extras == null ? null : this.extras.schedule;
    }

    /**
     * Unlike the other setters this always creates extras, even when the range is null.
     */
    public final void setRange(ByteRange range) {
        ensureExtras().range = range;
    }

    public final ByteRange getRange() {
        return this.extras == null ? null : this.extras.range;
    }

    /**
     * Same lazy pattern as setTempFile: only a non-null hash allocates extras.
     */
    public final void setOriginMd5(String originMd5) {
        if (originMd5 != null) {
            ensureExtras().originMd5 = originMd5;
        } else if (this.extras != null) {
            this.extras.originMd5 = null;
        }
    }

    public final String getOriginMd5() {
        return this.extras == null ? null : this.extras.originMd5;
    }

    /**
     * Sync jobs are identified only by extension type, while getDirection maps the same type to
     * DIRECTION_SYNC.
     */
    public final boolean isSync() {
        return this.extensionType == EXTENSION_SYNC ? true : false;
    }

    /**
     * True for the view, edit, diff and sites-backup extension types; any other type, unknown
     * included, gives false.
     */
    public final boolean isCompleteType() {
        return (this.extensionType == EXTENSION_TYPE_VIEW || this.extensionType == EXTENSION_TYPE_EDIT
                || this.extensionType == EXTENSION_TYPE_DIFF || this.extensionType == EXTENSION_SITES_BACKUP);
    }

    public final boolean isDelete() {
        return this.extensionType == EXTENSION_TYPE_DELETE ? true : false;
    }

    /**
     * Indexes from 0 up are shown 1-based, so index 0 reads as the translated word "thread"
     * followed by 1. -1 and -2 map to the local and assistant thread texts from the strings
     * bundle, and any other negative value maps to the unknown text; the bundle is looked up on
     * each call.
     */
    public static String getThreadName(int threadIndex) {
        String name = "";
        if (threadIndex >= 0) {
            name += MessageTranslator.translate("thread") + " " + (threadIndex + 1);
        } else if (threadIndex == -1) {
            ResourceBundle b = ResourceBundle.getBundle("resources/bundle/strings");
            name += b.getString("local_transfer_thread");
        } else if (threadIndex == -2) {
            ResourceBundle b = ResourceBundle.getBundle("resources/bundle/strings");
            name += b.getString("assistent_transfer_thread");
        } else {
            ResourceBundle b = ResourceBundle.getBundle("resources/bundle/strings");
            name += b.getString("unknown_transfer_thread");
        }
        return name;
    }

    /**
     * A queued job that has a schedule shows its start time, formatted with the configured date
     * format, instead of plain queuing text; the local variable shadows the status field only
     * inside this method.
     */
    public final String getStatusText() {
        String status = "";
        switch (this.status) {
        case STATUS_QUEUING:
            TransferSchedule schedule = this.getSchedule();
            if (schedule != null) {
                status = MessageTranslator.translate("Start on") + " "
                        + FtpConfig.getInstance().getDateFormat().format(new Date(schedule.startTime));
            } else {
                status = MessageTranslator.translate("Queuing");
            }
            break;
        case STATUS_TRANSFERING:
            status = MessageTranslator.translate("Processing by") + " " + getThreadName(threadIndex);
            break;
        case STATUS_FAIL:
            status = MessageTranslator.translate("Failed");
            break;
        default:
            break;
        }
        return status;
    }

    /**
     * Increments retryCount first and then compares it with the site's maximum, so with a maximum
     * of 3 the third call fails the job. Uploads check the target site, downloads the source site
     * and FXP both, either of which can fail it; these also record the current time as the site's
     * last activity. Other directions only count.
     */
    public final void countRetry(int maxRetry) {
        this.retryCount++;
        long currentTime = System.currentTimeMillis();
        switch (getDirection()) {
        case DIRECTION_UPLOAD:
            // MULTI UPLOAD
        	if (this.extensionType == EXTENSION_MULTI_UPLOAD_CHILD) {
        		// A multipart part checks the maximum of its parent's target site, reached through
        		// the task registry; when the task or its linked job is missing, the part is never
        		// failed here and no site activity is recorded.
        		SiteRegistry siteRegistry = SiteRegistry.getInstance();
        		TaskCallback taskCallback = siteRegistry.taskCallback;
        		TaskJob parentTaskJob = taskCallback.registry.findTask(this.taskId);
        		if (parentTaskJob != null && parentTaskJob.linkedJob != null) {
        			TransferJob parentJob = parentTaskJob.linkedJob;
        			FtpSite parentSite = (FtpSite) parentJob.targetSite.getSite();
        			if (parentSite != null && this.retryCount >= parentSite.getMaxRetries()) {
            	        this.status = STATUS_FAIL;
            	    }
        		}
        		break;
        	}
            FtpSite ftpSite = (FtpSite) this.targetSite.getSite();
            ftpSite.setLastActivity(currentTime);
            if (this.retryCount >= ftpSite.getMaxRetries()) {
                this.status = STATUS_FAIL;
            }
            break;
        case DIRECTION_DOWNLOAD:
            ftpSite = (FtpSite) this.sourceSite.getSite();
            ftpSite.setLastActivity(currentTime);
            if (this.retryCount >= ftpSite.getMaxRetries()) {
                this.status = STATUS_FAIL;
            }
            break;
        case DIRECTION_FXP:
            // This include site1 site2 FXP and local site1 FXP transfer
            ftpSite = (FtpSite) this.targetSite.getSite();
            ftpSite.setLastActivity(currentTime);
            if (this.retryCount >= ftpSite.getMaxRetries()) {
                this.status = STATUS_FAIL;
            }

            ftpSite = (FtpSite) this.sourceSite.getSite();
            ftpSite.setLastActivity(currentTime);
            if (this.retryCount >= ftpSite.getMaxRetries()) {
                this.status = STATUS_FAIL;
            }
            break;
        }
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Fills the header texts at the same indexes toCsvLine uses, so the header columns line up
     * with every row.
     */
    public static String getCsvHeader() {
        String[] header = new String[LOG_COL_MAX];
        header[LOG_COL_DIRECTION] = LOG_COL_HEADER_DIRECTION;
        header[LOG_COL_TIMESTAMP] = LOG_COL_HEADER_TIMESTAMP;
        header[LOG_COL_SRC_SITE] = LOG_COL_HEADER_SRC_SITE;
        header[LOG_COL_SRC_PATH] = LOG_COL_HEADER_SRC_PATH;
        header[LOG_COL_TGT_SITE] = LOG_COL_HEADER_TGT_SITE;
        header[LOG_COL_TGT_PATH] = LOG_COL_HEADER_TGT_PATH;
        header[LOG_COL_LENGTH] = LOG_COL_HEADER_LENGTH;
        header[LOG_COL_METADATA] = LOG_COL_HEADER_METADATA;
        return TransferJob.csvLineBuilder.format(header);
    }

    /**
     * Returns one formatted row for the transfer log, or null for multipart parts, for directions
     * without a branch below and when any exception is thrown. The length column takes the
     * target's size for downloads, uploads, FXP and local copies; metadata is formatted only when
     * the target is an FtpSite on an upload or FXP.
     */
    public final String toCsvLine(TaskResult result) {
        String[] log = new String[LOG_COL_MAX];
        // Every column starts as an empty string so that the += appends below and the builder
        // never meet null.
        log[LOG_COL_DIRECTION] = "";
        log[LOG_COL_TIMESTAMP] = "";
        log[LOG_COL_SRC_SITE] = "";
        log[LOG_COL_SRC_PATH] = "";
        log[LOG_COL_TGT_SITE] = "";
        log[LOG_COL_TGT_PATH] = "";
        log[LOG_COL_LENGTH] = "";
        log[LOG_COL_METADATA] = "";
        try {
            // The timestamp is filled before the switch, so every returned row has one.
            log[LOG_COL_TIMESTAMP] = TimeFormatter.format(new Date());
            switch (this.getDirection()) {
            case TransferJob.DIRECTION_DOWNLOAD:
                log[LOG_COL_DIRECTION] += LOG_DIRECTION_DOWNLOAD;
                if (sourceSite != null && sourceSite.getSite() != null && sourceSite.getSite() instanceof FtpSite) {
                    FtpSite ftpSite = (FtpSite) sourceSite.getSite();
                    log[LOG_COL_DIRECTION] += ftpSite.getProtocolCode();
                } else {
                    log[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                }
                // Since it is download job, source is path on site, target is path at local
                if (sourceSite != null && sourceSite.getSite() != null) {
                    log[LOG_COL_SRC_SITE] = sourceSite.getSite().getSiteName();
                }
                if (sourceSite != null) {
                    log[LOG_COL_SRC_PATH] = sourceSite.getPath();
                }
                log[LOG_COL_TGT_SITE] = ""; // Local
                if (targetSite != null) {
                    log[LOG_COL_TGT_PATH] = targetSite.getPath();
                    log[LOG_COL_LENGTH] = Long.toString(targetSite.getSize());
                }
                break;
            case TransferJob.DIRECTION_UPLOAD:            	
            	if (this.extensionType == EXTENSION_MULTI_UPLOAD_CHILD) {
            		// Parts are not logged individually
            		return null;
            	} else {
            	    log[LOG_COL_DIRECTION] += LOG_DIRECTION_UPLOAD;
            		if (targetSite != null && targetSite.getSite() != null && targetSite.getSite() instanceof FtpSite) {
            			FtpSite ftpSite = (FtpSite) targetSite.getSite();
            			log[LOG_COL_DIRECTION] += ftpSite.getProtocolCode();
            			log[LOG_COL_METADATA] += MetadataFormatter.format(this, result);;
            		} else {
            		    log[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
            		}
            		// Since it is upload job, source is path at local, target is path on site
            		// Source site should alwasys be ""
            		log[LOG_COL_SRC_SITE] = "";
            		// An upload row reads the source path without a null check; a null source
            		// throws, the catch logs it and the row comes back null.
            		log[LOG_COL_SRC_PATH] = sourceSite.getPath();
            		if (targetSite != null && targetSite.getSite() != null) {
            			log[LOG_COL_TGT_SITE] = targetSite.getSite().getSiteName();
            		}
            		if (targetSite != null) {
            			log[LOG_COL_TGT_PATH] = targetSite.getPath();
            			log[LOG_COL_LENGTH] = Long.toString(targetSite.getSize());
            		}
            	}
                break;
            case TransferJob.DIRECTION_FXP:
                // Move-to jobs share the FXP direction but are marked "r" instead of "x", and the
                // column then gets the source and target protocol codes in that order.
                if (this.extensionType == EXTENSION_TYPE_MOVE_TO) {
                    log[LOG_COL_DIRECTION] += LOG_DIRECTION_MOVE_TO;
                } else {
                    log[LOG_COL_DIRECTION] += LOG_DIRECTION_FXP;
                }
                // Generate direction protocol code
                if (sourceSite != null && sourceSite.getSite() != null && sourceSite.getSite() instanceof FtpSite) {
                    FtpSite ftpSite = (FtpSite) sourceSite.getSite();
                    log[LOG_COL_DIRECTION] += ftpSite.getProtocolCode();
                } else {
                    log[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                }
                if (targetSite != null && targetSite.getSite() != null && targetSite.getSite() instanceof FtpSite) {
                    FtpSite ftpSite = (FtpSite) targetSite.getSite();
                    log[LOG_COL_DIRECTION] += ftpSite.getProtocolCode();
                    log[LOG_COL_METADATA] += MetadataFormatter.format(this, result);;
                } else {
                    log[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                }
                if (sourceSite != null && sourceSite.getSite() != null) {
                    log[LOG_COL_SRC_SITE] = sourceSite.getSite().getSiteName();
                }
                if (sourceSite != null) {
                    log[LOG_COL_SRC_PATH] = sourceSite.getPath();
                }
                if (targetSite != null && targetSite.getSite() != null) {
                    log[LOG_COL_TGT_SITE] = targetSite.getSite().getSiteName();
                }
                if (targetSite != null) {
                    log[LOG_COL_TGT_PATH] = targetSite.getPath();
                    log[LOG_COL_LENGTH] = Long.toString(targetSite.getSize());
                }
                break;
            // Local copies have no site names; only paths and the target's size are logged.
            case TransferJob.DIRECTION_LOCAL:
                log[LOG_COL_DIRECTION] += LOG_DIRECTION_LOCAL_TRANSFER;
                if (sourceSite != null) {
                    log[LOG_COL_SRC_PATH] = sourceSite.getPath();
                }
                if (targetSite != null) {
                    log[LOG_COL_TGT_PATH] = targetSite.getPath();
                    log[LOG_COL_LENGTH] = Long.toString(targetSite.getSize());
                }
                break;
            // Sync rows carry site names only for sides that are FtpSite and never fill the length
            // column.
            case TransferJob.DIRECTION_SYNC:
                log[LOG_COL_DIRECTION] += LOG_DIRECTION_SYNC;
                if (sourceSite != null && sourceSite.getSite() != null && sourceSite.getSite() instanceof FtpSite) {
                    log[LOG_COL_SRC_SITE] = sourceSite.getSite().getSiteName();
                }
                if (sourceSite != null) {
                    log[LOG_COL_SRC_PATH] = sourceSite.getPath();
                }
                if (targetSite != null && targetSite.getSite() != null && targetSite.getSite() instanceof FtpSite) {
                    log[LOG_COL_TGT_SITE] = targetSite.getSite().getSiteName();
                }
                if (targetSite != null) {
                    log[LOG_COL_TGT_PATH] = targetSite.getPath();
                }
                break;
            default:
                break;
            }
            // Empty line, abort it
            if (log[LOG_COL_DIRECTION].equals("")) {
                return null;
            }
            return TransferJob.csvLineBuilder.format(log);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Check and set happen under the object lock, so two threads cannot both start the job. The
     * task gate applies only when updateStatus is true and the job belongs to a task; otherwise a
     * job that is not running always starts.
     */
    public synchronized boolean tryStart(boolean updateStatus, long startOffset) {
        if (this.running) { // Can not start,return false
            return false;
        }

        if (updateStatus && this.taskId != null && !this.canTransfer()) {
            return false;
        }
        this.running = true;

        return true;
    }

    /**
     * Runs under the same lock as tryStart; after it returns, the next tryStart can succeed again.
     */
    public final synchronized void clearRunning() {
        this.running = false;
        this.running = false;
    }
    
    /**
     * Whether the job may start now: true for a delete or move-to job on a
     * file source, otherwise true unless its task is blocked.
     * @return
     */
    private synchronized boolean canTransfer() {
        // tryStart calls this only with a non-null taskId. A delete or move-to of a single file
        // skips the registry; a directory source or any other extension type waits while the
        // registry reports its task as blocked.
        if (this.extensionType == EXTENSION_TYPE_DELETE || this.extensionType == EXTENSION_TYPE_MOVE_TO) {
            if (this.sourceSite != null && this.sourceSite.isFile()) {
                return true;
            }
        }
        SiteRegistry siteRegistry = SiteRegistry.getInstance();
        TaskCallback taskCallback = siteRegistry.taskCallback;
        boolean isBlocked = taskCallback.registry.isBlocked(this.taskId);

        if (isBlocked) {
            return false;
        }
        return true;
    }

    /**
     * With a source, returns -1 when it is a remote entry of undetected type or a directory, the
     * range length when a range is set, else the stored size. Without a source, only multipart
     * parts and checksum jobs can get a length from the task registry; anything else returns -1.
     */
    public final long getLength(TaskCallback callback) {
        
        if (this.sourceSite != null) {
            if (this.sourceSite.isRemote() && ((FtpFile) this.sourceSite).getType() == FtpFile.NOT_DETECTED) {
                return -1;
            }
            if (this.sourceSite.isDirectory()) {
                return -1;
            }
            if (this.getRange() != null) {
                return this.getRange().length();
            } else {
                return this.sourceSite.getStoredSize();
            }
        }
        // Handle Multipart child job
        if (this.extensionType == EXTENSION_MULTI_UPLOAD_CHILD && this.taskId != null ) {
            TaskJob linkedTaskJob = callback.registry.findTask(this.taskId);
            // Casting this to MultipartChildJob relies on createByType having built that class for
            // the multipart-child extension type.
            if (linkedTaskJob != null && linkedTaskJob.linkedJob != null && linkedTaskJob.linkedJob instanceof MultipartParentJob) {
                MultipartParentJob multipartParentJob = (MultipartParentJob) linkedTaskJob.linkedJob;
                MultipartChildJob multipartChildJob = (MultipartChildJob) this;
                long lengthOfFile = multipartParentJob.fileLength;
                // Part count rounded up. Example: a 25 byte file with 10 byte parts gives 3 parts:
                // parts 0 and 1 are 10 bytes and part 2 is the 25 - 2 * 10 = 5 left over. A part
                // index out of range falls through to -1.
                long partCount = lengthOfFile / multipartParentJob.partSize + ((lengthOfFile % multipartParentJob.partSize > 0) ? 1 : 0);
                if (multipartChildJob.partIndex < partCount - 1 && multipartChildJob.partIndex >= 0) {
                    return multipartParentJob.partSize;
                }  else if (multipartChildJob.partIndex == partCount - 1) {
                    // Subtracting the bytes of all earlier parts leaves the tail, which may be
                    // shorter than a full part.
                    return lengthOfFile - multipartChildJob.partIndex * multipartParentJob.partSize;
                } 
            }          
        } else if (this.extensionType == EXTENSION_COMPUTE_CHECKSUM && this.taskId != null) {
            // A checksum job has no source of its own and reports the size of its linked job's
            // source.
            TaskJob linkedTaskJob = callback.registry.findTask(this.taskId);
            if (linkedTaskJob != null && linkedTaskJob.linkedJob != null) {
                if (linkedTaskJob.linkedJob.sourceSite != null) {
                    return linkedTaskJob.linkedJob.sourceSite.getSize();
                }
            }
        }
        return -1;
    }

    /**
     * Ratio of transferred bytes to the job length, 0 when there is no usable length.
     * @return
     */
    public double getProgressRatio(TaskCallback taskCallback) {
        // Returns transferredBytes divided by getLength, so 250 of 1000 bytes gives 0.25;
        // transferredBytes includes startOffset and a ranged job is measured against the range
        // length. Undetected remote entries, Glacier downloads ignoring retrieval and directories
        // report 0.
        if (this.sourceSite != null) {
            if (this.sourceSite.isRemote()) {
                if (((FtpFile) this.sourceSite).getType() == FtpFile.NOT_DETECTED) {
                    return 0f;
                }
                if (this.extensionType == EXTENSION_GLACIER_DOWNLOAD) {
                    GlacierDownloadJob glacierDownloadJob = (GlacierDownloadJob) this;
                    if (glacierDownloadJob.ignoreRetrieval) {
                        return 0f;
                    }
                }
            }
            if (this.sourceSite.isDirectory()) {
                return 0f;
            }
            
            long length = this.getLength(taskCallback);

            // getLength returns -1 for unknown lengths and 0 for empty files; both give 0 here,
            // which also avoids dividing by zero.
            if (length <= 0) {
                LOG.warn("Size is small or equal to zero!");
                return 0;
            }
            return this.transferredBytes / (double) length;
        } else if (this.extensionType == EXTENSION_MULTI_UPLOAD_CHILD) {
        	long length = this.getLength(taskCallback);
            if (length <= 0) {
                LOG.warn("Size is small than zero");
                return 0;
            }
            return this.transferredBytes / (double) length;
        } 
        // Jobs without a source that are not multipart parts report the progress field as it was
        // last set.
        return this.progress;
    }

    /**
     * The temp reference is cleared even when the delete is aborted, so the job no longer points
     * at the file either way.
     */
    public void cleanupTempFile() {
        FileEntry tempFile = this.getTempFile();
        if (tempFile != null) {
            try {
                tempFile.delete();
            } catch (FtpAbortException e) {
                // Ignore
            }
            this.setTempFile(null);
        }
    }

    /**
     * Builds the one-line text shown for the job, choosing a translated phrase by direction and
     * naming the site, or a fixed "not defined" text when a side or its site is missing. Several
     * branches cast this to a subclass and depend on createByType having built that class for the
     * extension type.
     */
    public final String describe() {
        String s = "";
        if ("false".equals("true")) {
            s += "taskId=" + this.taskId + "; ";
        }

        switch (getDirection()) {
        case TransferJob.DIRECTION_DOWNLOAD:
            if (sourceSite != null && sourceSite.getSite() != null) {
                // Download from
                if (isMove()) {
                    s += MessageTranslator.translate("Download/Move from") + " " + sourceSite.getSite().getDisplayName();
                } else {
                    s += MessageTranslator.translate("Download from") + " " + sourceSite.getSite().getDisplayName();
                }
                if (this.getRange() != null) {
                    s += "; range=" + this.getRange().toRangeString();
                }
                // The cast matches the Glacier download extension type; a tier outside the three
                // known values throws IllegalArgumentException out of describe, and so out of
                // describeFull too.
                if (this.extensionType == TransferJob.EXTENSION_GLACIER_DOWNLOAD) {
                    GlacierDownloadJob glacierDownloadJob = (GlacierDownloadJob) this;
                    s += "; Tier=";
                    switch (glacierDownloadJob.tier) {
                    case TransferJob.GLACIER_RETRIEVE_TIER_STANDARD:
                        s += "Standard";
                        break;
                    case TransferJob.GLACIER_RETRIEVE_TIER_EXPEDITED:
                        s += "Expedited";
                        break;
                    case TransferJob.GLACIER_RETRIEVE_TIER_BULK:
                        s += "Bulk";
                        break;
                    default:
                        throw new IllegalArgumentException("Unkown Tier: " + glacierDownloadJob.tier);
                    }
                }
            } else {
                s += "Download site is not defined";
            }
            break;
        case TransferJob.DIRECTION_UPLOAD:
        	// Multipart parts are described by part index alone, without the site name.
        	if (this.extensionType == EXTENSION_MULTI_UPLOAD_CHILD) {
            	MultipartChildJob childJob = (MultipartChildJob) this;
            	s += "Multipart upload part " + childJob.partIndex;
            	break;
            }
            if (targetSite != null && targetSite.getSite() != null) {
                // Upload/Move to
                if (isMove()) {
                    s += MessageTranslator.translate("Upload/Move to") + " " + targetSite.getSite().getDisplayName();
                } else {
                    s += MessageTranslator.translate("Upload to") + " " + targetSite.getSite().getDisplayName();
                }
            } else {
                s += "Upload site is not defined";
            }
            break;
        case TransferJob.DIRECTION_LOCAL:
            // The archive flags of both sides pick the wording: both archives is a direct archive
            // copy, source only is extraction, target only is compression, neither is a local
            // copy. Both sides must be non-null here.
            if (sourceSite.isArchive() && targetSite.isArchive()) {
                s += MessageTranslator.translate("Direct archive copy");
            } else if (sourceSite.isArchive() && !targetSite.isArchive()) {
                s += MessageTranslator.translate("Extract from archive");
            } else if (!sourceSite.isArchive() && targetSite.isArchive()) {
                s += MessageTranslator.translate("Compress to archive");
            } else {
                s += MessageTranslator.translate("Local copy");
            }
            if (isMove()) {
                s += "/" + MessageTranslator.translate("Move");
            }
            break;
        case TransferJob.DIRECTION_FXP:
            if (sourceSite != null && sourceSite.getSite() != null) {
                if (targetSite != null && targetSite.getSite() != null) {
                    // Move-to and local FXP share the FXP direction and are told apart by
                    // extension type; plain FXP passes both display names to the translation as
                    // arguments.
                    if (this.extensionType == TransferJob.EXTENSION_TYPE_MOVE_TO) {
                        // Move to
                        s += MessageTranslator.translate("Move to") + targetSite.getSite().getDisplayName();
                    } else if (this.extensionType == TransferJob.EXTENSION_LOCAL_FXP) {
                        // Local FXP
                        if (isMove()) {
                            s += MessageTranslator.translate("Site-local-site/Move");
                        } else {
                            s += MessageTranslator.translate("Site-local-site");
                        }
                    } else {
                        // FXP
                        if (isMove()) {
                            s += MessageTranslator.translate("FXP/Move from site1 to site2",
                                    sourceSite.getSite().getDisplayName(), targetSite.getSite().getDisplayName());
                        } else {
                            s += MessageTranslator.translate("FXP from site1 to site2",
                                    sourceSite.getSite().getDisplayName(), targetSite.getSite().getDisplayName());
                        }
                    }
                } else {
                    s += "Fxp target site is not defined";
                }
            } else {
                s += "Fxp source site is not defined";
            }
            break;
        case TransferJob.DIRECTION_SYNC:
            if (sourceSite != null && sourceSite.getSite() != null) {
                if (targetSite != null && targetSite.getSite() != null) {
                    s += MessageTranslator.translate("Synchronize between") + " " + sourceSite.getSite().getDisplayName() + " and "
                            + targetSite.getSite().getDisplayName();
                } else {
                    s += "Synchronization target site is not defined";
                }
            } else {
                s += "Synchronization source site is not defined";
            }
            break;
        case TransferJob.DIRECTION_DELETE:
            if (sourceSite != null && sourceSite.getSite() != null) {
                s += MessageTranslator.translate("Delete from") + " " + sourceSite.getSite().getDisplayName();
            } else {
                s += "Delete file's site is not defined";
            }
            break;
        case TransferJob.DIRECTION_CHMOD:
            if (sourceSite == null || sourceSite.getSite() == null) {
                s += "CHMOD source site is not defined";
            } else {
                s += MessageTranslator.translate("CHMOD at") + " " + sourceSite.getSite().getDisplayName();
            }
            break;
        case TransferJob.DIRECTION_METADATA:
            if (sourceSite == null || sourceSite.getSite() == null) {
                s += "Change metadata's source site is not defined";
            } else {
                s += MessageTranslator.translate("Change metadata at") + " " + sourceSite.getSite().getDisplayName();
            }
            break;
        case TransferJob.DIRECTION_MAKE_DIR:
            if (sourceSite == null || sourceSite.getSite() == null) {
                s += "MKDIR's source site is not defined";
            } else {
                s += MessageTranslator.translate("MKDIR_at", sourceSite.getSite().getDisplayName());
            }
            break;
        case TransferJob.DIRECTION_MFMT:
            if (sourceSite == null || sourceSite.getSite() == null) {
                s += "MFMT source site is not defined";
            } else {
                s += MessageTranslator.translate("MFMT at") + " " + sourceSite.getSite().getDisplayName();
            }
            break;
        case TransferJob.DIRECTION_SEND_COMMAND:
            if (sourceSite == null || sourceSite.getSite() == null) {
                s += "Send command's source site is not defined";
            } else {
                // Reaching this cast depends on createByType having built a CommandSettings for
                // the send-command extension type.
                CommandSettings commandJob = (CommandSettings) this;
                s += MessageTranslator.translate("Send command") + " " + "\"" + commandJob.command + "\" "
                        + MessageTranslator.translate("at") + " " + sourceSite.getSite().getDisplayName();
            }
            break;
        case TransferJob.DIRECTION_COMPUTE_CHECKSUM:
            s += MessageTranslator.translate("Compute checksum");
            break;
        case TransferJob.DIRECTION_RESTORE_OBJECT:
            s += MessageTranslator.translate("Restore");
            // The restore direction comes only from the restore extension type, which createByType
            // maps to GlacierRestoreSettings, so the cast holds for jobs built there.
            GlacierRestoreSettings restoreSettings  = (GlacierRestoreSettings) this;
            s += "; StorageClass=" + restoreSettings.storageClass;
            s += "; Tier=" + restoreSettings.getTierName();
            break;
            
        default:
            break;
        }

        return s;
    }

    /**
     * Describe including more detailed information
     *
     * @return
     */
    public final String describeFull() {
        // Extends describe, which already holds the range, with job id and Glacier status details.
        String s = describe();
        // Only downloads with a defined source site and restore jobs gain details; every other
        // direction returns the describe text unchanged.
        switch (getDirection()) {
        case TransferJob.DIRECTION_DOWNLOAD:
            if (sourceSite != null && sourceSite.getSite() != null) {
                if (this.getJobId() != null) {
                    s += "; jobId=" + this.getJobId();
                }
                if (this.extensionType == TransferJob.EXTENSION_GLACIER_DOWNLOAD) {
                    GlacierDownloadJob glacierDownloadJob = (GlacierDownloadJob) this;
                    s += "; StatusCode=" + GlacierDownloadJob.statusName(glacierDownloadJob.jobStatus);
                    if (glacierDownloadJob.jobDate != null) {
                        s += "; JobCreation=" + glacierDownloadJob.jobDate.toString();
                    }
                    if (glacierDownloadJob.lastCheckDate != null) {
                        s += "; LastCheckDate=" + glacierDownloadJob.lastCheckDate.toString();
                    }
                }
            }
            break;
        case TransferJob.DIRECTION_RESTORE_OBJECT:
            GlacierRestoreSettings restoreSettings = (GlacierRestoreSettings) this;
            s += "; StatusCode=" + GlacierDownloadJob.statusName(restoreSettings.jobStatus);
            if (restoreSettings.jobDate != null) {
                s += "; JobCreation=" + restoreSettings.jobDate.toString();
            }
            if (restoreSettings.lastCheckDate != null) {
                s += "; LastCheckDate=" + restoreSettings.lastCheckDate.toString();
            }
            
            break;
        }
        return s;
    }

    /**
     * Options are split on commas, and a value that starts with a quote takes in further tokens
     * until it ends with a quote and holds an even number of quotes; the outer quotes are then
     * stripped and doubled quotes collapse to one. For tf="C:\a,b.tmp",ov=1 the tokens are
     * tf="C:\a, b.tmp" and ov=1, the first two join back into C:\a,b.tmp and ov gets 1. Tokens
     * without "=" or starting with it are dropped.
     */
    public static TransferJob create(short status, FileEntry srcFile, FileEntry dstFile, long startOffset,
            String options) {
        HashMap optMap = null;
        if (options != null) {
            /*
             * Split the options string
             */
            StringTokenizer toker = new StringTokenizer(options, ",");
            if (toker.hasMoreTokens()) {
                optMap = new HashMap();
                String t = null;
                while (toker.hasMoreTokens()) {
                    t = toker.nextToken();
                    int pos = t.indexOf(61); // '='
                    if (pos > 0) {
                        String key = t.substring(0, pos).trim();
                        String val = t.substring(pos + 1);
                        if (val.startsWith("\"")) {
                            while (toker.hasMoreTokens()) {
                                // Counting quotes tells a closing quote from a doubled one inside
                                // the value: "say ""hi""" holds six quotes and closes, while "say
                                // "" holds three and keeps reading.
                                if (val.trim().endsWith("\"")) { // Check the " number, if it is even number, break current loop
                                    int quoteCount = 0;
                                    for (int i = 0; i < val.length(); i++) {
                                        if (val.charAt(i) == '"') {
                                            quoteCount++;
                                        }
                                    }
                                    if (quoteCount % 2 == 0) {
                                        break;
                                    }
                                }
                                val += "," + toker.nextToken();
                            }
                            val = val.trim();
                            val = val.substring(1);
                            if (val.endsWith("\"")) {
                                val = val.substring(0, val.length() - 1);
                            }
                            // Reverses the escaping toOptionsString uses, so say ""hi"" becomes
                            // say "hi".
                            val = val.replaceAll("\"\"", "\"");
                        }
                        if (val != null && key != null) {
                            optMap.put(key, val);
                        }
                    }
                }
            }
        }
        TransferJob job = null;
        if (optMap != null) {
            // A task operation key that parses to true takes precedence over the extension type.
            if (optMap.containsKey(OPTION_TASK_OPERATION)
                    && StringUtil.parseBoolean((String) optMap.get(OPTION_TASK_OPERATION), false)) {
                job = new TaskJob();
            } else if (optMap.containsKey(OPTION_EXTENSION_TYPE)) {
                // An unparsable extension type falls back to unknown, for which createByType
                // builds a plain TransferJob.
                short extensionType = StringUtil.parseShort((String) optMap.get(OPTION_EXTENSION_TYPE),
                        TransferJob.EXTENSION_TYPE_UNKNOWN);
                job = TransferJob.createByType(extensionType);
            } else {
                job = new TransferJob();
            }
        } else {
            job = new TransferJob();
        }
        job.status = status;
        // startOffset is still 0 here, so transferredBytes becomes the given offset and
        // lastReportedBytes records it as the baseline for later progress.
        job.addProgress(startOffset);
        // Sites are assigned before applyOptions, because the link-name option only applies when
        // sourceSite is a remote link.
        job.sourceSite = srcFile;
        job.targetSite = dstFile;
        // A null options string, or one with no tokens such as ",", leaves optMap null; then no
        // options are applied and a plain TransferJob is returned.
        if (optMap != null) {
            job.applyOptions(optMap);
        }
        return job;
    }

    /**
     * @param extensionType
     * @return
     */
    public static TransferJob createByType(short extensionType) {
        // Maps an extension type to its job class and stores the type on the new job, after
        // construction, so this value is the one that counts. Types without a case, move-to,
        // delete and checksum among them, get a plain TransferJob.
        TransferJob job;
        switch (extensionType) {
        case EXTENSION_MULTI_UPLOAD_PARENT:
            job = new MultipartParentJob();
            break;
        case EXTENSION_MULTI_UPLOAD_CHILD:
            job = new MultipartChildJob();
            break;
        case TransferJob.EXTENSION_MFMT:
            job = new MfmtJob();
            break;
        case TransferJob.EXTENSION_TYPE_CHMOD:
            job = new ChmodJob();
            break;
        case TransferJob.EXTENSION_METADATA:
            job = new MetadataTransferJob();
            break;
        case TransferJob.EXTENSION_LOCAL_FXP:
            job = new LocalFxpJob();
            break;
        case TransferJob.EXTENSION_SYNC:
            job = new ItemSettings();
            break;
        case TransferJob.EXTENSION_SITES_BACKUP:
            job = new CategorySettings();
            break;
        case TransferJob.EXTENSION_GLACIER_DOWNLOAD:
            job = new GlacierDownloadJob();
            GlacierDownloadJob glacierJob = (GlacierDownloadJob) job;
            // A newly built Glacier job whose status is pooling is set to not started.
            if (glacierJob.jobStatus == TransferJob.GLACIER_STATUS_POOLING) {
                glacierJob.jobStatus = TransferJob.GLACIER_STATUS_NOT_STARTED;
            }
            break;
        case TransferJob.EXTENSION_SEND_COMMAND:
            job = new CommandSettings();
            break;
        case TransferJob.EXTENSION_MULTI_DOWNLOAD_PARENT:
            job = new MultiDownloadParentJob();
            break;
        case TransferJob.EXTENSION_RESTORE_OBJECT:
            job = new GlacierRestoreSettings();
            break;
        default:
            job = new TransferJob();
            break;
        }
        job.extensionType = extensionType;
        return job;
    }

    /**
     * Applies parsed options in a fixed order; being protected, it can be overridden by a
     * subclass. The extension type is parsed here again with the same fallback create used, so it
     * matches the class that createByType chose.
     */
    protected void applyOptions(HashMap optMap) {
        if (optMap.containsKey(OPTION_OVERWRITE)) {
            this.overwritePolicy = StringUtil.parseShort((String) optMap.get(OPTION_OVERWRITE), (short) 0);
        }
        if (optMap.containsKey("overwrite")) {
            this.overwritePolicy = StringUtil.parseShort((String) optMap.get("overwrite"), (short) 0);
        }
        if (optMap.containsKey(OPTION_EXTENSION_TYPE)) {
            this.extensionType = StringUtil.parseShort((String) optMap.get(OPTION_EXTENSION_TYPE), EXTENSION_TYPE_UNKNOWN);
        }
        // The link name is stored only when the source is a remote link; otherwise the key is
        // ignored.
        if (optMap.containsKey(OPTION_LINK_NAME) && this.sourceSite != null && this.sourceSite.isRemote() && this.sourceSite.isLink()) {
            ((FtpFile) this.sourceSite).setLink((String) optMap.get(OPTION_LINK_NAME));
        }
        if (optMap.containsKey(OPTION_TEMP_FILE)) {
            String tempFilePath = (String) optMap.get(OPTION_TEMP_FILE);
            // The temp file is only recorded from its path here; nothing checks that it exists.
            FileEntry tempFile = FileEntry.fromPath(tempFilePath);
            this.setTempFile(tempFile);
        }
        if (optMap.containsKey(OPTION_GLACIER_JOB_ID)) {
            this.setJobId((String) optMap.get(OPTION_GLACIER_JOB_ID));
        }
        if (optMap.containsKey(OPTION_TASK_ID)) {
            // A missing or unparsable id gives -1, which leaves taskId as it was.
            int taskId = StringUtil.parseInt((String) optMap.get(OPTION_TASK_ID), -1);
            if (taskId >= 0) {
                this.taskId = Integer.valueOf(taskId);
            }
        }
        if (optMap.containsKey(OPTION_ORIGIN_FILE_MD5)) {
            this.setOriginMd5((String) optMap.get(OPTION_ORIGIN_FILE_MD5));
        }
        if (optMap.containsKey(OPTION_TO_MOVE)) {
            this.setMove(StringUtil.parseBoolean((String) optMap.get(OPTION_TO_MOVE), false));
        }
        // A schedule is built only when se parses as true; fields whose keys are absent keep
        // TransferSchedule's defaults, and an unparsable interval type becomes 1.
        if (optMap.containsKey(OPTION_SCHEDULE_ENABLE) && StringUtil.parseBoolean((String) optMap.get(OPTION_SCHEDULE_ENABLE), false)) {
            TransferSchedule schedule = new TransferSchedule();
            if (optMap.containsKey(OPTION_SCHEDULE_INTERVAL)) {
                schedule.interval = StringUtil.parseInt((String) optMap.get(OPTION_SCHEDULE_INTERVAL), -1);
            }
            if (optMap.containsKey(OPTION_SCHEDULE_TIME)) {
                schedule.startTime = StringUtil.parseLong((String) optMap.get(OPTION_SCHEDULE_TIME), -1);
            }
            if (optMap.containsKey(OPTION_SCHEDULE_REPEAT_ENABLE)) {
                schedule.repeatEnable = StringUtil.parseBoolean((String) optMap.get(OPTION_SCHEDULE_REPEAT_ENABLE), false);
            }
            if (optMap.containsKey(OPTION_SCHEDULE_INTERVAL_TYPE)) {
                schedule.intervalType = StringUtil.parseInt((String) optMap.get(OPTION_SCHEDULE_INTERVAL_TYPE),
                        1);
            }
            this.setSchedule(schedule);
        }
        // A range that cannot be parsed fails the job on the spot with the exception's message and
        // leaves the range unset.
        if (optMap.containsKey(OPTION_RANGE_INFO)) {
            String rangeInfo = StringUtil.parseString((String) optMap.get(OPTION_RANGE_INFO), null);
            try {
                this.setRange(new ByteRange(rangeInfo));
            } catch (Exception e) {
                this.status = STATUS_FAIL;
                this.errorMessage = e.getMessage();
            }
        }
    }

    /**
     * Serializes the job's options as comma separated key=value pairs.
     *
     * @return
     */
    public String toOptionsString() {
        // Writes keys in the format create parses: only the link name and temp path are quoted,
        // with inner quotes doubled, so C:\My "x" is written as "C:\My ""x""". Every other value
        // is written bare and must not contain a comma. A job with nothing to save gives an empty
        // string.
        String options = "";
        if (this.sourceSite != null && this.sourceSite.isRemote() && this.sourceSite.isLink()) {
            String linkRawName = ((FtpFile) this.sourceSite).getRawListing();
            if (linkRawName != null) {
                if (options.length() > 0) {
                    options += ",";
                }
                linkRawName = "\"" + linkRawName.replaceAll("\"", "\"\"") + "\"";
                options += OPTION_LINK_NAME + "=" + linkRawName;
            }
        }
        if (this.getTempFile() != null) {
            String tempFilePath = this.getTempFile().getPath();
            if (options.length() > 0) {
                options += ",";
            }
            tempFilePath = "\"" + tempFilePath.replaceAll("\"", "\"\"") + "\"";
            options += OPTION_TEMP_FILE + "=" + tempFilePath;
        }
        // Only overwrite policies 1, 2, 3 and 5 are saved; 0, 4 and any other value are left out,
        // and applyOptions then keeps its default of 0.
        if ((this.overwritePolicy > 0 && this.overwritePolicy <= 3) || this.overwritePolicy == 5) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_OVERWRITE + "=" + String.valueOf(this.overwritePolicy);
        }
        if (this.getJobId() != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_GLACIER_JOB_ID + "=" + this.getJobId();
        }
        if (this.extensionType > TransferJob.EXTENSION_TYPE_UNKNOWN) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_EXTENSION_TYPE + "=" + String.valueOf(this.extensionType);
        }
        if (this.getSchedule() != null) {
            if (options.length() > 0) {
                options += ",";
            }
            TransferSchedule schedule = this.getSchedule();
            String val = "";
            // A schedule is saved only when its start time or interval is positive; the interval,
            // repeat flag and interval type are saved only for repeating schedules, the others
            // reload with TransferSchedule's defaults.
            if (schedule.startTime > 0 || schedule.interval > 0) {
                if (val.length() > 0) {
                    val += ",";
                }
                val += OPTION_SCHEDULE_ENABLE + "=T";
                val += "," + OPTION_SCHEDULE_TIME + "=" + String.valueOf(schedule.startTime);
                if (schedule.repeatEnable) {
                    // Interval
                    val += "," + OPTION_SCHEDULE_INTERVAL + "=" + String.valueOf(schedule.interval);
                    // Repeat
                    val += "," + OPTION_SCHEDULE_REPEAT_ENABLE + "=" + (schedule.repeatEnable ? "T" : "F");
                    // Type
                    val += "," + OPTION_SCHEDULE_INTERVAL_TYPE + "=" + String.valueOf(schedule.intervalType);
                }
            }
            options += val;
        }
        if (this.getOriginMd5() != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_ORIGIN_FILE_MD5 + "=" + this.getOriginMd5();
        }
        if (this.isMove()) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_TO_MOVE + "=T";
        }
        if (this.taskId != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += TransferJob.OPTION_TASK_ID + "=" + this.taskId;
        }
        if (this.getRange() != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += OPTION_RANGE_INFO + "=" + this.getRange().toRangeString();
        }
        return options;
    }

    public final short getDirection() {
        // Types with a fixed direction return at once; multipart parent and child count as uploads
        // and the multi-download parent as a download. Every other type, move-to, local FXP and
        // Glacier download among them, falls through to the inference below.
        switch (this.extensionType) {
        case TransferJob.EXTENSION_SEND_COMMAND:
            return DIRECTION_SEND_COMMAND;
        case TransferJob.EXTENSION_TYPE_CHMOD:
            return DIRECTION_CHMOD;
        case TransferJob.EXTENSION_METADATA:
            return DIRECTION_METADATA;
        case TransferJob.EXTENSION_TYPE_MKDIR:
            return DIRECTION_MAKE_DIR;
        case TransferJob.EXTENSION_TYPE_DELETE:
            return DIRECTION_DELETE;
        case TransferJob.EXTENSION_MFMT:
        	return DIRECTION_MFMT;
        case TransferJob.EXTENSION_MULTI_UPLOAD_CHILD:
        case TransferJob.EXTENSION_MULTI_UPLOAD_PARENT:
        	return DIRECTION_UPLOAD;
        case TransferJob.EXTENSION_RESTORE_OBJECT:
            return DIRECTION_RESTORE_OBJECT;
        case TransferJob.EXTENSION_MULTI_DOWNLOAD_PARENT:
            return DIRECTION_DOWNLOAD;
        case TransferJob.EXTENSION_COMPUTE_CHECKSUM:
            return DIRECTION_COMPUTE_CHECKSUM; 
        case TransferJob.EXTENSION_SYNC:
            return DIRECTION_SYNC;
        }
        // Otherwise the direction is inferred from where source and target live
        if (this.sourceSite != null && this.targetSite != null) {
            // Local to remote is an upload, remote to local a download, remote to remote FXP, and
            // local to local a local copy.
            if (!this.sourceSite.isRemote() && this.targetSite.isRemote()) {
                return DIRECTION_UPLOAD;
            } else if (this.sourceSite.isRemote() && !this.targetSite.isRemote()) {
                // Downloading into an archive is not supported
                if (this.targetSite.isArchive()) {
                    return DIRECTION_ERROR; 
                }
                return DIRECTION_DOWNLOAD;
            } else if (this.sourceSite.isRemote() && this.targetSite.isRemote()) {
                return DIRECTION_FXP;
            } else {
                return DIRECTION_LOCAL;
            }
        } else {
            // A missing side is logged, naming which side is null, and the job gets
            // DIRECTION_ERROR.
            LOG.error("getJobDirection on type " + this.extensionType + " failed: "
                    + (this.sourceSite == null ? "source is null;" : "") + (this.targetSite == null ? "target is null;" : ""));
        }
        return TransferJob.DIRECTION_ERROR;
    }

    /**
     * Update the current status on the transfer progress
     *
     * @param bytesCount bytes transferred so far, at beginning it is the value of offset
     */
    public final void addProgress(long bytesCount) {
        // bytesCount counts from startOffset, and reportedBytes grows by the change since the last
        // call. With startOffset 0, calls of 100 and then 250 leave transferredBytes at 250 and
        // add 100 and then 150 to reportedBytes; a smaller count than before makes reportedBytes
        // shrink.
        this.transferredBytes = bytesCount + this.startOffset;
        this.reportedBytes += bytesCount - this.lastReportedBytes;
        this.lastReportedBytes = bytesCount;
    }
    
    /**
     * Returns the flag last stored by setPaused; this class does not act on it.
     */
    public final boolean isPausedFlag() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

}
