package unnamed;

/**
 * The state of one walk over remote entries: its session, the entry being worked on, the dialog
 * that follows it and the place the entries go (sink).
 */
public class TransferContext {

	public final ProgressListener listener;
	private final SessionTask host;
	public FtpSession session = null;
	public Object sink = null;
	private FileEntry current = null;

	public TransferContext(ProgressListener listener, SessionTask host) {
		this.listener = listener;
		this.host = host;
	}

	/**
	 * Starts work on an entry, with a session for its site; null keeps the session there is.
	 */
	public final void begin(FileEntry entry) {
		// A session is opened only for the first entry; later entries reuse it whatever their
		// site. That first entry must be an FtpFile.
		if (entry != null && session == null) {
			session = FtpSession.open((FtpFile) entry, host);
		}
		current = entry;
	}

	public final void setCurrent(FtpFile entry) {
		current = entry;
	}

	public final void reportError(FtpFile entry, Exception e) {
		// Nothing is reported without a session and its logger.
		if (session != null && session.logger != null)
			session.logger.logError((entry == null ? "" : entry.getPath() + ": ") + e.getMessage());
	}

	public final void fail(FtpFile entry, Exception e) {
		// With no entry given, the current entry is reported when it is an FtpFile.
		reportError(entry == null && current instanceof FtpFile ? (FtpFile) current : entry, e);
	}

	/**
	 * Ends the walk and closes its session.
	 */
	public final void close() {
		if (session != null)
			session.disconnect();
		// Calling close again does nothing.
		session = null;
	}

	public final void finish() {
		close();
	}
}
