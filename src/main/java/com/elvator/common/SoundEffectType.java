package com.elvator.common;

import android.media.AudioManager;

/**
 * Short interface sounds that Speaker.playEffect plays, each mapped to a system sound effect.
 */
public enum SoundEffectType {
    /** Moving to another line or value of a list or picker. */
    EFFECT_TYPE_LINE_SWITCH(AudioManager.FX_FOCUS_NAVIGATION_DOWN),
    /** A right fling that goes on (for example confirming a selection). */
    EFFECT_TYPE_NAV_RIGHT(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);

    final int audioEffect;

    SoundEffectType(int audioEffect) {
        this.audioEffect = audioEffect;
    }
}
