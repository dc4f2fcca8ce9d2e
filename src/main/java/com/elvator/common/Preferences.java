package com.elvator.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's settings: a key/value store kept in one file (files dir "config.data"). Values are
 * stored as text; reads give the default when a key is missing or does not parse. Until init/load
 * names the file the store lives in memory only.
 */
public class Preferences {
    private static final Preferences instance = new Preferences();

    private final Properties values = new Properties();
    private String path;

    private Preferences() {
    }

    public static Preferences getInstance() {
        return instance;
    }

    /** Names the file and reads what it holds. */
    public static void init(String path) {
        synchronized (instance) {
            instance.path = path;
            instance.values.clear();
            File file = new File(path);
            if (file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        instance.values.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void load(String path) {
        init(path);
    }

    public static void save() {
        synchronized (instance) {
            if (instance.path == null) {
                return;
            }
            try {
                OutputStream out = new FileOutputStream(instance.path);
                try {
                    instance.values.store(out, null);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, String.valueOf(value));
        }
    }

    public int getInt(String key, int defValue) {
        String value = values.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = values.getProperty(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public String getString(String key, String defValue) {
        return values.getProperty(key, defValue);
    }

    public int getValue(String key, int defValue) {
        return getInt(key, defValue);
    }

    public boolean getValue(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }
}
