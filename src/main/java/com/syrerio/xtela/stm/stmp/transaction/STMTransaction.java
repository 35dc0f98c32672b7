package com.syrerio.xtela.stm.stmp.transaction;

import com.syrerio.xtela.stm.stmp.controller.STMTask;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

/**
 * The transaction of a task that the endpoint's scheduler drives. Its definition is named in
 * <code>STMProperties</code>, and its constraints are those the endpoint gave the task.
 */
public class STMTransaction extends STMAbstractTransaction {

    private static final String CLASS_NAME = "STMTransaction";

    private STMTask task;

    public STMTransaction(STMTask task) {
        // The parameter and constraint IDs are null. The constraints come from the task at init.
        super(task.getName(), task.getTaskID(), null, null, task.getEndPointID());
        this.task = task;
        // These settings are read once, when the transaction is built. A later change to the file
        // applies only to the next transaction.
        setFollowRedirects(STMProperties.getFollowRedirects());
        setQOSMode(STMProperties.getQOSMode());
    }

    public void init() throws ResourceAvailabilityException, TransactionInitException {
        init(STMProperties.getTransactionFilename(), STMProperties.getXmlParsing(), task.getTaskConstraints());
    }

    /**
     * Waits for the scheduler's turn; a task that was told to stop meanwhile does not run.
     */
    public void execute() throws TransactionExecuteException, TaskExecuteException {
        task.markTaskPending();
        pendTransactionExecution(task);
        // The stop flag is checked after the wait, because a stop can arrive while the task is
        // waiting its turn.
        if (!task.isStopPending()) {
            super.execute();
        }
        else if (trcLogger.isLogging) {
            trcLogger.text(65536L, CLASS_NAME, "execute", "Task stop pending; transaction not executed");
        }
    }

    /**
     * Frees every subtransaction the transaction holds and empties it.
     */
    public void freeAllocatedTransactions() {
        // Each instance goes back to the pool before the list is emptied. An instance listed twice
        // is freed once, because freeInstance skips instances that are already free.
        for (int index = 0; index < transaction.size(); index++) {
            SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(index), trcLogger);
        }
        transaction.removeAllElements();
    }
}
