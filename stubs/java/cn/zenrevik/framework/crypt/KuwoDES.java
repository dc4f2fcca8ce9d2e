package cn.zenrevik.framework.crypt;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the outside framework's KuwoDES (not available): DES in ECB mode with PKCS#5
 * padding from javax.crypto. The local server (com.elvator.stubserver) decrypts the same way.
 */
public final class KuwoDES {
    private KuwoDES() {
    }

    /** Encrypts the first len bytes of data with the first keyLen (at least 8) bytes of key. */
    public static byte[] a(byte[] data, int len, byte[] key, int keyLen) {
        try {
            byte[] k = Arrays.copyOf(key, Math.max(keyLen, 8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)));
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            throw new IllegalStateException("DES failed", e);
        }
    }
}
