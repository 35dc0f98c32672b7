/*
 * Recycles subtransaction objects for the whole JVM and keeps process-wide counts for the trace.
 * getInstance hands out a free instance or builds a new one, and freeInstance completes an
 * instance and returns it to the pool; nothing here shrinks the pool. Each public method is
 * synchronized on the class, so the pool and the counters change under one lock. The set and reset
 * pairs move the task, transaction and subtransaction counts, and logManagementInfo writes them
 * together with the pool figures.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;

import java.util.Vector;

/**
 * A pool of <code>STMSubTransaction</code> instances shared by every task of the JVM, and the
 * counts of active tasks, transactions and subtransactions.
 */
public class SubTransactionFactory {

    private static final String CLASS_NAME = "SubTransactionFactory";

    private static Vector freeInstances = new Vector();
    /**
     * Grows only when the pool is empty; reused instances leave it unchanged.
     */
    private static int instancesCreated = 0;
    private static int activeTasks = 0;
    private static int activeTransactions = 0;
    private static int activeSubtransactions = 0;

    public static synchronized STMSubTransaction getInstance(TraceLogger trcLogger) {
        if (freeInstances.isEmpty()) {
            instancesCreated++;
            if (trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "getInstance", "Creating subtransaction #" + instancesCreated);
            return new STMSubTransaction();
        }
        // The most recently freed instance is reused first, and taking it from the end of the
        // vector means no elements shift.
        STMSubTransaction subTransaction = (STMSubTransaction)freeInstances.lastElement();
        freeInstances.removeElementAt(freeInstances.size() - 1);
        return subTransaction;
    }

    /**
     * Completes the instance and takes it back; an instance that is already free is left alone.
     */
    public static synchronized void freeInstance(STMSubTransaction subTransaction, TraceLogger trcLogger) {
        // Without the contains check, a double free would put one instance in the pool twice, and
        // two later callers could get the same object. Null is ignored.
        if (subTransaction == null || freeInstances.contains(subTransaction)) {
            return;
        }
        // Completion runs once per free, because an instance already in the pool returns earlier.
        subTransaction.completeExecution();
        freeInstances.addElement(subTransaction);
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "freeInstance", "Subtransaction freed; free instances => " + freeInstances.size());
    }

    public static synchronized void setActiveTask() {
        activeTasks++;
    }

    public static synchronized void resetActiveTask(TraceLogger trcLogger) {
        activeTasks = decrement(activeTasks, "resetActiveTask", trcLogger);
    }

    public static synchronized void setActiveTransaction() {
        activeTransactions++;
    }

    public static synchronized void resetActiveTransaction(TraceLogger trcLogger) {
        activeTransactions = decrement(activeTransactions, "resetActiveTransaction", trcLogger);
    }

    public static synchronized void setActiveSubtransaction() {
        activeSubtransactions++;
    }

    public static synchronized void resetActiveSubtransaction(TraceLogger trcLogger) {
        activeSubtransactions = decrement(activeSubtransactions, "resetActiveSubtransaction", trcLogger);
    }

    public static synchronized void logManagementInfo(TraceLogger trcLogger) {
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "logManagementInfo", "Active tasks => " + activeTasks
                           + "; active transactions => " + activeTransactions
                           + "; active subtransactions => " + activeSubtransactions
                           + "; subtransactions created => " + instancesCreated
                           + "; free subtransactions => " + freeInstances.size());
    }

    // counts never go below zero
    private static int decrement(int count, String method, TraceLogger trcLogger) {
        // For example, a reset at zero stays at 0 and writes a level-16 trace line instead of
        // going to -1.
        if (count > 0) {
            return count - 1;
        }
        if (trcLogger.isLogging)
            trcLogger.text(16L, CLASS_NAME, method, "Count already at zero");
        return 0;
    }
}
