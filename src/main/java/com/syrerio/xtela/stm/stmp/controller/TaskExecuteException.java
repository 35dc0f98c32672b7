package com.syrerio.xtela.stm.stmp.controller;

/**
 * Raised on a fatal error in executing a task.
 */
public class TaskExecuteException extends Exception {

    /**
     * The message is the only detail carried; no cause is chained.
     */
    public TaskExecuteException(String message) {
        super(message);
    }
}
