/*
 * Stand-in for the SIP engine's Config (org.linphone.core): sectioned key/value settings kept in
 * memory, first read from the ini-style files given to Factory.createCore.
 */
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps settings in memory as section, key and value maps filled by load from ini-style files;
 * unlike the library's Config, which can write its changes back to its file, setString and the
 * other setters here change only memory.
 */
public class Config {
    private final Map<String, Map<String, String>> sections = new HashMap<>();

    Config() {
    }

    /** Reads "[section]" headers and "key=value" lines; a missing file is skipped. */
    void load(String path) {
        if (path == null || !new File(path).isFile()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String section = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#") && line.contains("=")) {
                    int eq = line.indexOf('=');
                    setString(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException ignored) {
        }
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> s = sections.get(section);
        String value = s == null ? null : s.get(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void setString(String section, String key, String value) {
        Map<String, String> s = sections.computeIfAbsent(section, k -> new HashMap<>());
        if (value == null) s.remove(key);
        else s.put(key, value);
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        if (value == null) return defaultValue;
        try {
            return Integer.decode(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    /** A value counts as true when it is a non-zero number. */
    public boolean getBool(String section, String key, boolean defaultValue) {
        return getInt(section, key, defaultValue ? 1 : 0) != 0;
    }

    public void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }
}
