package com.syrerio.xtela.stm.stmp.handler;

import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;

import java.util.Vector;

/**
 * Releases pending transactions one at a time, in the order they were scheduled. A
 * transaction is notified only once its thread waits on it, so no notification is lost.
 */
public class Scheduler implements Runnable {

    private static Scheduler instance = null;
    private static Vector pending = new Vector();

    public static synchronized Scheduler getInstance() {
        // Made and started at most once. The daemon thread does not keep the JVM alive.
        if (instance == null) {
            instance = new Scheduler();
            Thread thread = new Thread(instance, "STMScheduler");
            thread.setDaemon(true);
            thread.start();
        }
        return instance;
    }

    /**
     * Queues the transaction; the calling thread is the one that waits for it.
     */
    public static void scheduleTransaction(STMAbstractTransaction transaction) {
        // Starts the scheduler thread before the first entry is queued.
        getInstance();
        synchronized (pending) {
            // The caller's thread is stored so release can wait until that thread blocks on the
            // transaction.
            pending.addElement(new Object[] { transaction, Thread.currentThread() });
            pending.notifyAll();
        }
    }

    public void run() {
        while (true) {
            Object[] entry;
            synchronized (pending) {
                while (pending.isEmpty()) {
                    try {
                        pending.wait();
                    }
                    catch (InterruptedException e) {
                        // An interrupt stops the scheduler; entries still pending are never
                        // released.
                        return;
                    }
                }
                entry = (Object[])pending.remove(0);
            }
            release((STMAbstractTransaction)entry[0], (Thread)entry[1]);
        }
    }

    // While this holds the transaction's lock, its thread is either still to enter the wait
    // or in it: only then is it WAITING.
    private void release(STMAbstractTransaction transaction, Thread thread) {
        // A thread not yet waiting is polled again after 1 ms. A thread that has died ends the
        // loop without a notify.
        while (thread.isAlive()) {
            synchronized (transaction) {
                if (thread.getState() == Thread.State.WAITING) {
                    // One waiter is woken per entry.
                    transaction.notify();
                    return;
                }
            }
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }
}
