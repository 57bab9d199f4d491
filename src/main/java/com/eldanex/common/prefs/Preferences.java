package com.eldanex.common.prefs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Preferences kept in a properties file whose keys are COMPONENT.KEY.NAME, for example
 * TRANSFER_SCHEME.ALT_SCHEME.SCHEME_NAME. The file is the one named by the system property
 * eldanex.preferences, else the preferences.properties resource shipped with the library. It is
 * read on every call, so a changed file is seen at once.
 */
public final class Preferences {

    public static final String FILE_PROPERTY = "eldanex.preferences";

    private static final String RESOURCE = "/preferences.properties";

    private Preferences() {
    }

    /**
     * @return the value, or null when there is none
     */
    public static String getPreference(String component, String key, String name) {
        return load().getProperty(component + "." + key + "." + name);
    }

    public static String getPreference(String component, String key, String name, String defaultValue) {
        String value = getPreference(component, key, name);
        return value == null ? defaultValue : value;
    }

    /**
     * @throws NumberFormatException when the value is not an integer
     */
    public static int getIntPreference(String component, String key, String name, int defaultValue) {
        String value = getPreference(component, key, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * @return every name under the component and key with its value; empty when there is none
     */
    public static Map<String, Object> getAllPreferences(String component, String key) {
        String prefix = component + "." + key + ".";
        Map<String, Object> preferences = new HashMap<String, Object>();
        Properties properties = load();
        for (String qualifiedName : properties.stringPropertyNames()) {
            if (qualifiedName.startsWith(prefix) && qualifiedName.length() > prefix.length()) {
                preferences.put(qualifiedName.substring(prefix.length()), properties.getProperty(qualifiedName));
            }
        }
        return preferences;
    }

    private static Properties load() {
        String file = System.getProperty(FILE_PROPERTY);
        Properties properties = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file) : Preferences.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException("Resource " + RESOURCE + " not found");
            }
            properties.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read preferences " + (file != null ? file : RESOURCE), ex);
        }
        return properties;
    }
}
