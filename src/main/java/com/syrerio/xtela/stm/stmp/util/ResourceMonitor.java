/*
 * Appends the runtime's free, total and maximum memory, in bytes, to a caller's message as one
 * trace line.
 */
package com.syrerio.xtela.stm.stmp.util;

import com.ibm.logging.TraceLogger;

/**
 * Writes the JVM's memory figures to the trace.
 */
public class ResourceMonitor {

    private static final String CLASS_NAME = "ResourceMonitor";

    public static void logStatus(String message, TraceLogger trcLogger) {
        // Memory is read only when the logger is on.
        if (trcLogger.isLogging) {
            Runtime runtime = Runtime.getRuntime();
            trcLogger.text(1024L, CLASS_NAME, "logStatus", message + "; free memory => "
                    + runtime.freeMemory() + ", total memory => " + runtime.totalMemory()
                    + ", max memory => " + runtime.maxMemory());
        }
    }
}
