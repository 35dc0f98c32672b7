/*
 * Collects a task's record lines in one file opened in append mode. The writer is opened lazily
 * and closed by completeExecution, and a write after the close opens it again. The methods that
 * touch the stream synchronize on the forwarder, so a write never meets a close half done.
 */
package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the records of a task to its record file, <code>&lt;taskID&gt;.records</code> in the
 * state directory. The upload stream is opened on demand and always appends.
 */
public class RecordForwarder {

    private static final String CLASS_NAME = "RecordForwarder";

    private TraceLogger trcLogger;
    private String recordFile;
    private PrintWriter uploadStream;

    public RecordForwarder(STMAbstractTransaction transaction) {
        trcLogger = STMLogger.getLogger(transaction.getTaskID());
        recordFile = STMProperties.getStateDirectory() + File.separator + transaction.getTaskID() + ".records";
    }

    public void init() throws IOException {
        // Opening the stream early makes an unusable state directory fail here with IOException,
        // whereas write only traces the failure.
        getUploadStream();
    }

    /**
     * @return the stream records are written to, opened again after it was closed
     */
    private synchronized PrintWriter getUploadStream() throws IOException {
        if (uploadStream == null) {
            // Append mode keeps the records of earlier runs and reopenings in the same file.
            uploadStream = new PrintWriter(new FileWriter(recordFile, true));
        }
        return uploadStream;
    }

    public synchronized void write(String record) {
        try {
            // println only buffers the line; it reaches the file on flushUploadStream or
            // completeExecution.
            getUploadStream().println(record);
        }
        catch (IOException e) {
            // A failed write is dropped after tracing, so the caller never learns of it.
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "write", "Failed to write record");
                trcLogger.exception(512L, CLASS_NAME, "write", e);
            }
        }
    }

    public synchronized void flushUploadStream() {
        if (uploadStream != null) {
            uploadStream.flush();
        }
    }

    public synchronized void completeExecution() {
        if (uploadStream != null) {
            uploadStream.close();
            // Clearing the field makes the next write open a fresh appending stream instead of
            // using the closed one.
            uploadStream = null;
        }
    }

    public void terminate() {
        completeExecution();
    }
}
