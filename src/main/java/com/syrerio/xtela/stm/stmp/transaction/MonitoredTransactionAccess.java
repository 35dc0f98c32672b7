package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;

import org.xml.sax.Parser;

/**
 * Parses a transaction definition in a thread of its own, so that the parse can be bounded
 * by a monitor. <code>getStatus</code> tells whether the parse ended well.
 */
public class MonitoredTransactionAccess implements Runnable {

    private static final String CLASS_NAME = "MonitoredTransactionAccess";

    private Parser parser;
    private String transDef;
    private TraceLogger trcLogger;
    /**
     * volatile so the monitoring thread sees the result without a lock. It stays false while the
     * parse runs and when it throws.
     */
    private volatile boolean status = false;

    public MonitoredTransactionAccess(Parser parser, String transDef, TraceLogger trcLogger) {
        this.parser = parser;
        this.transDef = transDef;
        this.trcLogger = trcLogger;
    }

    public void run() {
        try {
            parser.parse(transDef);
            // Set only after parse returned normally.
            status = true;
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "run", "Failed to parse transaction definition => " + transDef);
                trcLogger.exception(512L, CLASS_NAME, "run", e);
            }
        }
    }

    public boolean getStatus() {
        return status;
    }
}
