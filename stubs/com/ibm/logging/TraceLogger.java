// Stand-in for the endpoint framework's trace logger: one line per call (time, class, method,
// text) to its output stream while logging is on.
package com.ibm.logging;

import java.io.PrintStream;
import java.util.Date;

public class TraceLogger {

    public boolean isLogging = false;

    private PrintStream out;

    public TraceLogger() {
        this(System.err);
    }

    public TraceLogger(PrintStream out) {
        this.out = out;
    }

    public boolean isLogging() {
        return isLogging;
    }

    public void text(long mask, String className, String method, String text) {
        if (isLogging) {
            out.println(new Date() + " " + className + "." + method + ": " + text);
        }
    }

    public void entry(long mask, String className, String method) {
        text(mask, className, method, "entry");
    }

    public void exit(long mask, String className, String method) {
        text(mask, className, method, "exit");
    }

    public void exception(long mask, String className, String method, Throwable t) {
        text(mask, className, method, "exception => " + t);
    }
}
