package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Writes the events of a task to its event file, <code>&lt;taskID&gt;.events</code> in the
 * state directory, and to the endpoint's event service when the event subsystem is enabled.
 * Events of a running transaction are queued and written by an <code>EventHandler</code>
 * thread.
 */
public class EventForwarder {

    private static final String CLASS_NAME = "EventForwarder";

    private TraceLogger trcLogger;
    private STMAbstractTransaction transaction;
    private String eventFile;
    private Vector eventQueue = new Vector();
    private EventHandler eventHandler;
    private Thread handlerThread;
    private boolean running = false;

    public EventForwarder(STMAbstractTransaction transaction) {
        this.transaction = transaction;
        trcLogger = STMLogger.getLogger(transaction.getTaskID());
        // Events append to this file across runs. The name depends only on the task ID.
        eventFile = STMProperties.getStateDirectory() + File.separator + transaction.getTaskID() + ".events";
        eventHandler = new EventHandler(this);
    }

    /**
     * Starts the event handler thread, unless it runs already.
     */
    public synchronized void init() {
        // A dead thread is replaced, so init can be called again after stopHandler.
        if (handlerThread == null || !handlerThread.isAlive()) {
            // Set before start so the new handler waits on an empty queue instead of returning at
            // once.
            running = true;
            handlerThread = new Thread(eventHandler, "EventHandler-" + transaction.getTaskID());
            // Daemon, so a handler left running does not keep the JVM alive.
            handlerThread.setDaemon(true);
            handlerThread.start();
        }
    }

    /**
     * Queues an event for the event handler.
     */
    public void addEvent(int severity, String message) {
        synchronized (eventQueue) {
            // Notified under the queue lock so a waiting handler wakes. Events added after a stop
            // stay queued until the next drain.
            eventQueue.addElement(new Object[] { Integer.valueOf(severity), message });
            eventQueue.notifyAll();
        }
    }

    /**
     * Writes one event line to the event file and, when the event subsystem is enabled, sends
     * it to the endpoint's event service.
     */
    public static synchronized void uploadTaskEvent(int severity, String endPointID, String name, String message,
                                                    TraceLogger trcLogger, String eventFile) {
        // Static synchronized: all forwarders write events one at a time through the class lock.
        String event = "Job Name=\"" + name + "\" " + message;
        if (trcLogger.isLogging)
            trcLogger.text(65536L, CLASS_NAME, "uploadTaskEvent", "Severity " + severity + "; " + event);
        try {
            // Opened in append mode for each event and closed right after, so each line is
            // complete in the file when this returns.
            FileWriter writer = new FileWriter(eventFile, true);
            writer.write(PDDateTime.toValue(new Date()) + " " + severity + " " + endPointID + " " + event
                         + System.lineSeparator());
            writer.close();
            // Dispatch happens only after the file write succeeded; an IOException skips it.
            if (STMProperties.getEventSubsystemEnabled()) {
                new EventDispatcherProxy().notify("0x40000", severity, endPointID,
                                                  PDDateTime.toValue(new Date()).toString(), event);
            }
        }
        catch (IOException e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "uploadTaskEvent", "Failed to write event");
                trcLogger.exception(512L, CLASS_NAME, "uploadTaskEvent", e);
            }
        }
    }

    public String getEventFile() {
        return eventFile;
    }

    public Vector getEventQueue() {
        return eventQueue;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Writes the queued events and stops the event handler thread.
     */
    public void completeExecution() {
        stopHandler();
    }

    public void terminate() {
        stopHandler();
    }

    boolean isRunning() {
        return running;
    }

    // Called by the event handler for each event taken from the queue
    void upload(int severity, String message) {
        uploadTaskEvent(severity, transaction.getEndPointID(), transaction.getName(), message, trcLogger, eventFile);
    }

    private void stopHandler() {
        Thread thread;
        synchronized (this) {
            // Taken and cleared under the object lock so a concurrent init starts a fresh thread
            // instead of keeping the one being stopped.
            thread = handlerThread;
            handlerThread = null;
        }
        synchronized (eventQueue) {
            // Cleared under the queue lock so the handler cannot miss the wake-up between its
            // check and its wait.
            running = false;
            eventQueue.notifyAll();
        }
        // With no live thread, the queue is drained in the calling thread. running is already
        // false, so run returns once the queue is empty.
        if (thread != null && thread.isAlive()) {
            try {
                // Returns once the handler has written every queued event.
                thread.join();
            }
            catch (InterruptedException e) {
                if (trcLogger.isLogging)
                    trcLogger.exception(512L, CLASS_NAME, "stopHandler", e);
            }
        }
        else {
            // no thread: the queue is drained here
            eventHandler.run();
        }
    }
}
