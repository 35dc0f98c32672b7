package com.syrerio.xtela.stm.stmp.transaction;

/**
 * Raised when a transaction cannot be initialized. Status code 1 is fatal: the transaction
 * definition could not be read. Any other code, such as 2 for a subtransaction that failed to
 * initialize, leaves the task running.
 */
public class TransactionInitException extends Exception {

    private int statusCode;

    public TransactionInitException(String message) {
        // With no code given, the code is 1, the fatal one. Pass another code for a failure the
        // task should survive.
        this(message, 1);
    }

    public TransactionInitException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
