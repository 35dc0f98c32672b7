package com.syrerio.xtela.stm.stmp.handler;

import java.util.Vector;

/**
 * Takes the events of a transaction from its <code>EventForwarder</code> queue and writes
 * them, one at a time, until the forwarder stops it and the queue is empty.
 */
public class EventHandler implements Runnable {

    private EventForwarder eventForwarder;
    private volatile boolean eventInProgress = false;

    public EventHandler(EventForwarder eventForwarder) {
        this.eventForwarder = eventForwarder;
    }

    public void run() {
        Vector eventQueue = eventForwarder.getEventQueue();
        while (true) {
            Object[] event;
            synchronized (eventQueue) {
                // Waits only while running. Once stopped, it keeps taking events until the queue
                // is empty.
                while (eventQueue.isEmpty() && eventForwarder.isRunning()) {
                    try {
                        eventQueue.wait();
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the handler and leaves queued events unwritten.
                        return;
                    }
                }
                if (eventQueue.isEmpty()) {
                    return;
                }
                event = (Object[])eventQueue.remove(0);
                // Set inside the queue lock, so no caller sees an empty queue with nothing in
                // progress while an event is between removal and upload.
                eventInProgress = true;
            }
            try {
                eventForwarder.upload(((Integer)event[0]).intValue(), (String)event[1]);
            }
            finally {
                // Cleared even when upload throws; the exception still ends the loop.
                eventInProgress = false;
            }
        }
    }

    public boolean isEventInProgress() {
        return eventInProgress;
    }
}
