package cn.zenrevik.framework.util;

/**
 * Stand-in for the outside framework's IOUtils (not available): index-of over bytes and 4-byte
 * integers.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /** The first index at or after from where pattern occurs in data, or -1. */
    public static int a(byte[] data, int from, byte[] pattern) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The int in four bytes: big-endian when bigEndian is true, little-endian otherwise. */
    public static int a(byte[] four, boolean bigEndian) {
        if (bigEndian) {
            return ((four[0] & 0xff) << 24) | ((four[1] & 0xff) << 16) | ((four[2] & 0xff) << 8) | (four[3] & 0xff);
        }
        return ((four[3] & 0xff) << 24) | ((four[2] & 0xff) << 16) | ((four[1] & 0xff) << 8) | (four[0] & 0xff);
    }
}
