package cn.zenrevik.framework.util;

/**
 * Stand-in for the outside framework's HttpUtils (not available): only the separator between the
 * text header of a Kuwo list reply and its binary part, an empty line.
 */
public final class HttpUtils {
    public static final byte[] a = { '\r', '\n', '\r', '\n' };

    private HttpUtils() {
    }
}
