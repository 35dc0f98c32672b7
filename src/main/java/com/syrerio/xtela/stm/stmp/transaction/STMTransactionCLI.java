package com.syrerio.xtela.stm.stmp.transaction;

import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.stm.stmp.controller.STMTaskCLI;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;

/**
 * The transaction of a command line task. Its definition is the file named on the command
 * line; it has no constraints but the thresholds of its requests.
 */
public class STMTransactionCLI extends STMAbstractTransaction {

    private STMTaskCLI task;

    public STMTransactionCLI(STMTaskCLI task) {
        super(task.getName(), task.getTaskID(), task.getTaskParametersID(),
              task.getTaskConstraintsID(), task.getEndPointID());
        this.task = task;
    }

    public void init() throws ResourceAvailabilityException, TransactionInitException {
        // An empty constraints object is passed, so no endpoint constraints apply.
        init(task.getParameters(), task.getXmlParsing(), new StmTaskConstraints());
    }

    public void execute() throws TransactionExecuteException, TaskExecuteException {
        // No task is passed to the wait, and there is no stop check afterwards.
        pendTransactionExecution();
        super.execute();
    }
}
