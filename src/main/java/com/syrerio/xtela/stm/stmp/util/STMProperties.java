/*
 * Each getter builds a fresh Properties from the settings file and returns one key, falling back
 * to its own default. getBoolean and getInt do the conversion, and getProperties does the file
 * read. Nothing is cached and no file handle stays open between calls, so two calls can see
 * different values if the file changes between them.
 */
package com.syrerio.xtela.stm.stmp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Run-time settings of the Synthetic Transaction Module, read from
 * <code>&lt;xs.user.dir&gt;/configuration/stm.properties</code> beside the proxy and realm
 * files. The file is read at each call, so a changed setting applies to the next call. A
 * missing file or key gives the default.
 */
public class STMProperties {

    private static final String FILE_DIR = "configuration";
    private static final String FILE_NAME = "stm.properties";

    public static boolean getFollowRedirects() {
        return getBoolean("followRedirects", false);
    }

    public static boolean getQOSMode() {
        return getBoolean("QOSMode", false);
    }

    public static boolean getXmlParsing() {
        return getBoolean("xmlParsing", false);
    }

    public static String getTransactionFilename() {
        return getProperties().getProperty("transactionFilename", "transaction.txt");
    }

    public static boolean getMemoryOptimized() {
        return getBoolean("memoryOptimized", false);
    }

    public static boolean getRunToEndOfTransaction() {
        return getBoolean("runToEndOfTransaction", false);
    }

    public static boolean getDynamicPlaybackEnabled() {
        return getBoolean("dynamicPlaybackEnabled", false);
    }

    public static boolean getEventSubsystemEnabled() {
        return getBoolean("eventSubsystemEnabled", false);
    }

    /**
     * This is the only boolean setting whose default is true.
     */
    public static boolean getStandAloneMode() {
        return getBoolean("standAloneMode", true);
    }

    public static boolean getTaskScheduling() {
        return getBoolean("taskScheduling", false);
    }

    public static int getTaskIterations() {
        return getInt("taskIterations", 1);
    }

    public static int getTaskInterval() {
        return getInt("taskInterval", 60000);
    }

    public static int getTcdAccessTimeout() {
        return getInt("tcdAccessTimeout", 30000);
    }

    /**
     * The value is read as an int and widened to long, so a value above the int range falls back
     * to the default.
     */
    public static long getHttpResponseTimeout() {
        return getInt("httpResponseTimeout", 30000);
    }

    public static int getMaxHttpRequests() {
        return getInt("maxHttpRequests", 3);
    }

    public static int getMaxTimeToClearEvents() {
        return getInt("maxTimeToClearEvents", 30000);
    }

    public static int getPollingIntervalToClearEvents() {
        return getInt("pollingIntervalToClearEvents", 1000);
    }

    /**
     * @return the directory of the state, record and event files
     */
    public static String getStateDirectory() {
        // Defaults to xs.user.dir, or to the working directory "." when that property is unset.
        return getProperties().getProperty("stateDirectory", System.getProperty("xs.user.dir", "."));
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        // Only "true", in any case, parses as true; any other text, such as yes or 1, gives false
        // even where the default is true. trim drops trailing spaces.
        return Boolean.valueOf(getProperties().getProperty(key, String.valueOf(defaultValue)).trim())
                .booleanValue();
    }

    private static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperties().getProperty(key, String.valueOf(defaultValue)).trim());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Properties getProperties() {
        Properties properties = new Properties();
        // With xs.user.dir unset the prefix is empty, so the path starts at the separator, for
        // example /configuration/stm.properties.
        File file = new File(System.getProperty("xs.user.dir", "") + File.separator + FILE_DIR
                + File.separator + FILE_NAME);
        // A missing file leaves the Properties empty, so every getter returns its default.
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                }
                finally {
                    // Closed in finally, so a failed load still releases the file.
                    in.close();
                }
            }
            catch (Exception e) {
                // an unreadable file gives the defaults
            }
        }
        return properties;
    }
}
