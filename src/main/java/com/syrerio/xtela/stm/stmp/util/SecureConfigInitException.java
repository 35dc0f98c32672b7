/*
 * Checked exception that carries the failure text from loading proxy or realm configuration.
 */
package com.syrerio.xtela.stm.stmp.util;

public class SecureConfigInitException extends Exception {
    private String message;

    public SecureConfigInitException (String argMessage) {
      message = argMessage;
    }

    public String getMessage(){
    	return message;
    }
}
