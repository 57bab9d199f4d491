package com.eldanex.common.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands ${NAME} variables in configuration values.
 */
public final class ConfigurationUtil {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private ConfigurationUtil() {
    }

    /**
     * Replaces each ${NAME} with the system property NAME, else the environment variable NAME. An
     * unknown name stays as written.
     */
    public static String expandConfigVariables(String value) {
        Matcher matcher = VARIABLE.matcher(value);
        StringBuffer expanded = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = System.getProperty(name, System.getenv(name));
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(expanded);
        return expanded.toString();
    }
}
