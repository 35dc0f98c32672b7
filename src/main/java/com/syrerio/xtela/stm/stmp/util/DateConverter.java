package com.syrerio.xtela.stm.stmp.util;

import com.ibm.logging.TraceLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Converts date text of one pattern to a timestamp.
 */
public class DateConverter {

    private static final String CLASS_NAME = "DateConverter";

    private TraceLogger trcLogger;
    private String pattern;

    public DateConverter(String pattern, TraceLogger trcLogger) {
        this.pattern = pattern;
        this.trcLogger = trcLogger;
    }

    /**
     * @return the time in milliseconds, or -1 when the text does not fit the pattern
     */
    public long stringToTimestamp(String text) {
        try {
            // A new format is built for each call, so one converter can be used from several
            // threads. Locale.US makes month and day names parse the same under any default
            // locale. The time zone is the JVM's default.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        }
        catch (ParseException e) {
            if (trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "stringToTimestamp",
                        "Text => " + text + " does not fit pattern => " + pattern);
            return -1;
        }
    }
}
