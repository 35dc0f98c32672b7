package com.syrerio.xtela.stm.stmp.util;

import com.ibm.logging.TraceLogger;

import java.util.Hashtable;

/**
 * Keeps one trace logger per task ID. A logger writes nothing until logging is enabled for
 * its task.
 */
public class STMLogger {

    /**
     * Keyed by task ID. An entry stays until stopLogger removes it, and a null ID is not accepted
     * by Hashtable.
     */
    private static Hashtable loggers = new Hashtable();

    /**
     * @return the logger of the task, created on first use
     */
    public static synchronized TraceLogger getLogger(String taskID) {
        TraceLogger trcLogger = (TraceLogger) loggers.get(taskID);
        if (trcLogger == null) {
            trcLogger = new TraceLogger();
            loggers.put(taskID, trcLogger);
        }
        return trcLogger;
    }

    /**
     * Returns the task's existing logger if there is one. It never replaces it.
     */
    public static TraceLogger createLogger(String taskID) {
        return getLogger(taskID);
    }

    public static void enableLogging(String taskID) {
        getLogger(taskID).isLogging = true;
    }

    /**
     * Stops the task's logger; a later getLogger starts a new one that is not logging.
     */
    public static synchronized void stopLogger(String taskID) {
        // The logger is removed and also switched off, so code still holding the old reference
        // stops writing.
        TraceLogger trcLogger = (TraceLogger) loggers.remove(taskID);
        if (trcLogger != null) {
            trcLogger.isLogging = false;
        }
    }
}
