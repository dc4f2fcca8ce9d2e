package com.elvator.common;

/**
 * Another name for GlobalConfig: AppSettings.getInstance() is GlobalConfig's single instance.
 */
public final class AppSettings extends GlobalConfig {
    private AppSettings() {
    }
}
