/*
 * Maps file extensions to decoder providers, fills the map once in a static block from each native
 * decoder's formats list, and builds a fresh decoder on every lookup. If two decoders list the
 * same extension, the one registered later replaces the earlier one.
 */
package com.elvator.player;

import cn.zenrevik.service.kwplayer.codec.IDecoder;
import cn.zenrevik.service.kwplayer.codec.NativeAACDecoder;
import cn.zenrevik.service.kwplayer.codec.NativeAPEDecoder;
import cn.zenrevik.service.kwplayer.codec.NativeFLACDecoder;
import cn.zenrevik.service.kwplayer.codec.NativeMP3Decoder;
import cn.zenrevik.service.kwplayer.codec.NativeWMADecoder;

import java.util.HashMap;

public final class DecoderFactory {
    /**
     * Raw map from an extension string to its DecoderProvider.
     */
    private static HashMap decoderMap = new HashMap();

    static {
        registerDecoder(NativeAACDecoder.formats, NativeAACDecoder.class);
        registerDecoder(NativeMP3Decoder.formats, NativeMP3Decoder.class);
        registerDecoder(NativeWMADecoder.formats, NativeWMADecoder.class);
        registerDecoder(NativeAPEDecoder.formats, NativeAPEDecoder.class);
        registerDecoder(NativeFLACDecoder.formats, NativeFLACDecoder.class);
    }

    /**
     * Lookup is an exact, case-sensitive key match and returns null for unknown extensions; a null
     * argument throws at endsWith.
     */
    public static IDecoder createDecoder(String extension) {
        // A trailing "partial" (a download in progress) is stripped: "mp3partial" looks up "mp3".
        if (extension.endsWith("partial")) {
            extension = extension.substring(0, extension.length() - 7);
        }
        DecoderProvider p = (DecoderProvider) decoderMap.get(extension);
        return p != null ? p.create() : null;
    }

    /**
     * If the provider cannot be built, the exception is printed and none of that class's
     * extensions are registered.
     */
    private static void registerDecoder(String[] exts, Class clazz) {
        try {
            DecoderProvider p = new DecoderProvider(clazz);
            for (String ext : exts) decoderMap.put(ext, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
