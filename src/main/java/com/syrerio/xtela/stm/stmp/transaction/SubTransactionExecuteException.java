/*
 * Checked exception with a message only; thrown for HTTP error codes.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class SubTransactionExecuteException extends Exception {

    public SubTransactionExecuteException(String message) {
        super(message);
    }
}
