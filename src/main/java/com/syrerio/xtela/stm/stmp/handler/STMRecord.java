package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

/**
 * Formats the record of a subtransaction: timestamp, record ID, session ID, task, endpoint,
 * URL, response code, round trip time, service time and status. A request's status is
 * <code>OK</code> or <code>FAILED</code>; the overall transaction's is <code>AVAILABLE</code>,
 * <code>UNAVAILABLE</code> (a request failed, the rest ran) or <code>ABORTED</code>.
 */
public class STMRecord {

    private static final String CLASS_NAME = "STMRecord";

    public static void create(STMSubTransaction subTransaction, boolean failed) {
        STMAbstractTransaction transaction = subTransaction.getTransaction();
        Report report = transaction.getReport();
        CLFTimestamper timestamp = new CLFTimestamper();
        // The same timestamp goes on the subtransaction and into the record line.
        subTransaction.setRecordTimestamp(timestamp);

        String status;
        if (failed) {
            // A failed record counts against the run's availability, whatever its position.
            report.countFailedRecord();
            status = "FAILED";
        }
        else if (subTransaction.getTransactionIndex() == transaction.getTransactionSize() - 1) {
            // Last subtransaction: ABORTED when assessOverallTransaction was not called in this
            // run, so that call must come before this record.
            status = !report.isAssessed() ? "ABORTED" : (report.isAvailable() ? "AVAILABLE" : "UNAVAILABLE");
        }
        else {
            status = "OK";
        }
        STMRequest request = subTransaction.getRequest();
        // A dash stands in for a missing URL, as for the overall transaction, so the line keeps
        // its field count.
        String url = (request == null || request.getURL() == null) ? "-" : request.getURL().toString();

        // Fields are space-separated in a fixed order. The line is buffered, not flushed, here.
        transaction.getRecordForwarder().write(timestamp + " " + subTransaction.getRecordID() + " "
                + subTransaction.getSessionID() + " " + subTransaction.getTaskID() + " "
                + subTransaction.getEndPointID() + " " + url + " "
                + subTransaction.getResponse().getResponseCode() + " "
                + subTransaction.getResponse().getRoundTripTime() + " "
                + subTransaction.getResponse().getServiceTime() + " " + status);
    }

    /**
     * Writes the overall record and the report's figures to the trace.
     */
    public static void logTransaction(STMSubTransaction subTransaction, Report report) {
        TraceLogger trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
        if (trcLogger.isLogging)
            trcLogger.text(65536L, CLASS_NAME, "logTransaction", "Transaction " + subTransaction.getSessionID()
                           + " => round trip " + subTransaction.getResponse().getRoundTripTime()
                           + " ms; service time " + subTransaction.getResponse().getServiceTime()
                           + " ms; " + report.toString());
    }
}
