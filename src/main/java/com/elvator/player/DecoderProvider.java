package com.elvator.player;

import cn.zenrevik.service.kwplayer.codec.IDecoder;

import java.lang.reflect.Constructor;

/**
 * Makes a new decoder of one class for each file.
 */
final class DecoderProvider {
    private final Constructor<? extends IDecoder> constructor;

    DecoderProvider(Class clazz) throws NoSuchMethodException {
        constructor = clazz.asSubclass(IDecoder.class).getConstructor();
    }

    /**
     * Returns null when the decoder can't be made (its native library fails to load, for one),
     * which PcmAudioPlayer reports as an init error.
     */
    IDecoder create() {
        try {
            return constructor.newInstance();
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            return null;
        }
    }
}
