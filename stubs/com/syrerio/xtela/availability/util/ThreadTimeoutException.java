// Stand-in for the availability framework's monitor timeout.
package com.syrerio.xtela.availability.util;

public class ThreadTimeoutException extends MonitorException {

    public ThreadTimeoutException(String message) {
        super(message);
    }
}
