package com.elvator.common;

/**
 * Process-wide switch that an entry activity turns off before its base class sets up
 * (QQMainActivity and the other online entries). AppSettings is the same object under another name.
 */
public class GlobalConfig {
    private static final GlobalConfig instance = new GlobalConfig();

    private volatile boolean enabled = true;

    GlobalConfig() {
    }

    public static GlobalConfig getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
