package com.syrerio.xtela.stm.stmp.controller;

/**
 * Raised when a task cannot be started.
 */
public class TaskInitException extends Exception {

    /**
     * Carries only a message; no cause is chained into it.
     */
    public TaskInitException(String message) {
        super(message);
    }
}
