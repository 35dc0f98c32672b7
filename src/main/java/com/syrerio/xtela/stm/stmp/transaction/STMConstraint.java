/*
 * Holds one response-time threshold per subtransaction, set by whichever init runs last: from
 * transaction constraints, task constraints or request-line arguments. evaluate compares the
 * response's round trip time with that threshold, and evaluateResponseCode checks the code it is
 * given. A breach never throws; each one is queued on the transaction's event forwarder with its
 * own severity.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

/**
 * The constraints of a subtransaction: a response-time threshold in milliseconds (0 = none)
 * and the response code. A breach is queued as an event of the transaction.
 */
public class STMConstraint {

    private static final String CLASS_NAME = "STMConstraint";
    private static final int THRESHOLD_EVENT = 40;
    private static final int RESPONSE_CODE_EVENT = 50;

    private TraceLogger trcLogger;
    private STMSubTransaction subTransaction;
    private long threshold = 0;

    public STMConstraint(STMSubTransaction subTransaction) {
        this.subTransaction = subTransaction;
        trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
        if (trcLogger.isLogging)
            trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
    }

    public void init(StmTransConstraints transConstraints) {
        threshold = transConstraints.getThreshold();
    }

    public void init(StmTaskConstraints taskConstraints) {
        threshold = taskConstraints.getThreshold();
    }

    /**
     * Takes the threshold from the option <code>-th ms</code> of a request line.
     */
    public void init(String args[]) {
        // The loop stops one short of the end, so every "-th" it sees has a value, and ++i skips
        // that value. For example, {"-x","-th","500"} gives 500, while a trailing "-th" is
        // ignored. A non-numeric value throws NumberFormatException.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-th")) {
                threshold = Long.parseLong(args[++i]);
            }
        }
    }

    public void evaluate() {
        long roundTripTime = subTransaction.getResponse().getRoundTripTime();
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "evaluate", "Response time => " + roundTripTime + " ms; threshold => " + threshold + " ms");
        // The comparison is strict: 500 ms against a threshold of 500 is no breach, and a
        // threshold of 0 or less turns the check off.
        if (threshold > 0 && roundTripTime > threshold) {
            queueEvent(THRESHOLD_EVENT, "Response time threshold exceeded: " + getTarget() + "; response time => "
                       + roundTripTime + " ms; threshold => " + threshold + " ms");
        }
    }

    public void evaluateResponseCode(int responseCode) {
        // A code of 0 counts as a failure, as does any code from 400 up; 302 passes.
        if (responseCode == 0 || responseCode >= 400) {
            queueEvent(RESPONSE_CODE_EVENT, "HTTP request failed: " + getTarget() + "; response code => " + responseCode);
        }
    }

    public String toString() {
        return "    threshold=" + threshold + " ms";
    }

    private String getTarget() {
        STMRequest request = subTransaction.getRequest();
        // Without a request or URL, the event names the overall transaction instead of a URL.
        if (request == null || request.getURL() == null) {
            return "Overall transaction";
        }
        return "URL => " + request.getURL();
    }

    private void queueEvent(int severity, String message) {
        if (trcLogger.isLogging)
            trcLogger.text(16L, CLASS_NAME, "queueEvent", message);
        subTransaction.getTransaction().getEventForwarder().addEvent(severity, message);
    }
}
