/*
 * Checked exception that carries only a message and no cause.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class HttpConnectionException extends Exception {

    public HttpConnectionException(String message) {
        super(message);
    }
}
