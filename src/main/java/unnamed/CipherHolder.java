package unnamed;

/**
 * The cipher settings for one transfer: whether it encrypts, and the AES parameters, or null when
 * the file is sent as it is.
 */
public final class CipherHolder {
    public final boolean encrypt;
    public final AesParams params;

    public CipherHolder(boolean encrypt, AesParams params) {
        this.encrypt = encrypt;
        // Both values are kept as given.
        this.params = params;
    }
}
