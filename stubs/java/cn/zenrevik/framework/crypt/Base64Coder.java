package cn.zenrevik.framework.crypt;

import java.util.Base64;

/**
 * Stand-in for the outside framework's Base64Coder (not available): standard Base64 with padding,
 * as characters.
 */
public final class Base64Coder {
    private Base64Coder() {
    }

    /** Base64 of the first len bytes of data. */
    public static char[] a(byte[] data, int len) {
        byte[] part = len == data.length ? data : java.util.Arrays.copyOf(data, len);
        return Base64.getEncoder().encodeToString(part).toCharArray();
    }
}
