// Stand-in for the availability framework's monitor failure.
package com.syrerio.xtela.availability.util;

public class MonitorException extends Exception {

    public MonitorException(String message) {
        super(message);
    }
}
