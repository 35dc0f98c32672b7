/*
 * Checked exception that carries only a message.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class SubTransactionInitException extends Exception {

    public SubTransactionInitException(String message) {
        super(message);
    }
}
