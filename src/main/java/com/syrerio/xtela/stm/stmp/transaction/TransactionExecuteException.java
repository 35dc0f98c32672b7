/*
 * Checked exception with a message; both transactions' execute methods declare it.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class TransactionExecuteException extends Exception {

    public TransactionExecuteException(String message) {
        super(message);
    }
}
