// Stand-in for the availability framework's monitor: runs a task in its own thread and waits
// for it at most the given time.
package com.syrerio.xtela.availability.util;

public class Monitor {

    public static void monitor(Runnable task, long timeout) throws MonitorException {
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be positive: " + timeout);
        }
        Thread thread = new Thread(task, "Monitor");
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(timeout);
        }
        catch (InterruptedException e) {
            throw new MonitorException("Interrupted while monitoring");
        }
        if (thread.isAlive()) {
            throw new ThreadTimeoutException("Still running after " + timeout + " ms");
        }
    }
}
