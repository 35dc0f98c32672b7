/*
 * Checked exception with a message only; it wraps no underlying cause.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class ResourceAvailabilityException extends Exception {

    public ResourceAvailabilityException(String message) {
        super(message);
    }
}
