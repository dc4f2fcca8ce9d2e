package com.elvator.support;

import com.elvator.common.Speaker;
import com.elvator.push.PushFusion;

/**
 * Short static helpers of the support library. Speech goes through Speaker.
 */
public class Fusion {
    /** Speaks after what is already being said. */
    public static void syncTTS(String text) {
        Speaker.getInstance().speak(text);
    }

    /** Speaks at once, cutting off what is being said (results and errors the user must hear). */
    public static void syncForceTTS(String text) {
        Speaker.getInstance().speakNow(text);
    }

    /** Null, a zero-length string and an empty List or Map count as empty. */
    public static boolean isEmpty(Object obj) {
        return PushFusion.isEmpty(obj);
    }
}
