package unnamed;

/**
 * The state of one run over entries: the connection it works through and who follows its progress.
 */
public final class TransferState {
    public ConnectionInfo connection = null;
    public final ProgressListener listener;

    public TransferState(ProgressListener listener) {
        this.listener = listener;
    }
}
