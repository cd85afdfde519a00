package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES key and IV for a site's encrypted (.aes) files: the key is derived from the site's cipher key
 * and the salt with PBKDF2, the IV is given Base64-encoded.
 */
public final class AesParams {
    public final SecretKeySpec key;
    public final IvParameterSpec iv;

    public AesParams(String cipherKey, String salt, String iv, int keyBits) throws Exception {
        if (cipherKey == null || salt == null || iv == null) {
            throw new IllegalArgumentException("The site has no cipher key, salt or IV");
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 65536 iterations of HMAC-SHA256 over the UTF-8 bytes of the salt. keyBits sets the key
        // length, so 256 gives a 32-byte key. Changing the iterations, the hash or the charset
        // changes the key, and files encrypted earlier would then not decrypt.
        KeySpec spec = new PBEKeySpec(cipherKey.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 65536, keyBits);
        this.key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        // Malformed Base64 in the IV throws IllegalArgumentException.
        this.iv = new IvParameterSpec(Base64.getDecoder().decode(iv));
    }
}
