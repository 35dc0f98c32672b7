/*
 * Drives STMTask against a local WebServer, either directly through start, execute and stop or
 * through EndpointScheduler in a separate process, and checks the events, records and saved-state
 * files the task leaves under HOME. Each test gets a fresh server with pages /a and /b and a
 * one-line transaction file that points at /a, so each run of the definition sends exactly one GET
 * of /a unless the file is rewritten. reset rewrites the whole configuration, so tests that need
 * other settings call it again and repeat transactionFilename. The integer given to stop decides
 * how the task ends, and the shutdown test checks which endings save state and which release it.
 */
package com.syrerio.xtela.stm.stmp.controller;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.xtela.core.task.EndpointScheduler;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The endpoint task driven by the scheduler: lifecycle, shutdown and resume, memory-optimized
 * and internally scheduled runs, and stops and failures.
 */
public class EndpointTaskTest {

    private WebServer server;
    private File transaction;

    @Before
    public void setUp() throws Exception {
        // paths() lists each received request as "METHOD path" in arrival order, which is what the
        // assertions compare against.
        server = new WebServer().page("/a", 200, "a").page("/b", 200, "b");
        transaction = new File(HOME.getParentFile(), "endpoint-transaction.txt");
        // One "-u URL" line is one request, so a single execute of this definition sends one GET
        // of /a.
        write(transaction, "-u " + server.url("/a") + "\n");
        reset("transactionFilename=" + transaction.getPath(), "pollingIntervalToClearEvents=50");
    }

    @After
    public void tearDown() {
        // Stopping in @After runs even when a test fails, so no server from one test is left
        // running into the next.
        server.stop();
    }

    @Test
    public void schedulerStartsExecutesTwiceAndStops() throws Exception {
        // reset replaces the whole configuration, so transactionFilename is given again; the
        // enabled event subsystem is what makes eventservice.log appear for the check below.
        reset("transactionFilename=" + transaction.getPath(), "eventSubsystemEnabled=true");

        // runJava starts the scheduler's main in another process; result[0] is its exit code and
        // result[1] its output, used as the failure message. "-runs 2" gives two executes and so
        // two GETs of /a, and the "-stop 1" ending produces the "Job Completed: Task state
        // released" event.
        Object[] result = runJava(EndpointScheduler.class.getName(), STMTask.class.getName(), "job@ep",
                "-runs", "2", "-stop", "1");

        assertEquals(result[1].toString(), 0, result[0]);
        assertEquals(Arrays.asList("GET /a", "GET /a"), server.paths());
        String events = read("job@ep.events");
        assertTrue(events, events.contains("ep Job Name=\"job\" Job Started: New task"));
        assertTrue(events, events.contains("Job Completed: Task state released"));
        assertTrue(read("eventservice.log").contains("Job Name=\"job\" Job Completed: Task state released"));
        String records = read("job@ep.records");
        // Each run leaves one run record keyed by its run number followed by ":-1", so two runs
        // give " 1:-1 " and " 2:-1 ".
        assertTrue(records, records.contains(" 1:-1 ") && records.contains(" 2:-1 "));
        assertTrue(records, records.contains("totalTransactions = 2"));
    }

    @Test
    public void shutdownSavesStateThatTheNextStartResumes() throws Exception {
        STMTask task = new STMTask("job@ep");
        task.start();
        task.execute();
        task.stop(2);
        assertTrue(read("job@ep.ser").contains("sequenceNumber = 1000"));

        STMTask resumed = new STMTask("job@ep");
        resumed.start();
        resumed.execute();
        resumed.stop(3);
        String events = read("job@ep.events");
        assertTrue(events, events.contains("Job Shutdown: Task state saved"));
        assertTrue(events, events.contains("Job Started: Resumed task"));
        assertTrue(events, events.contains("Job Aborted: Task state released"));
        assertTrue(read("job@ep.records").contains(" 2:00 "));
        assertFalse(new File(HOME, "job@ep.ser").exists());

        // The same save and resume cycle through the CLI: the "-shutdown" run keeps its state, and
        // the plain run after it resumes and records " 2:00 ".
        runCLI("-fn", transaction.getPath(), "-shutdown");
        runCLI("-fn", transaction.getPath());
        assertTrue(read("STMTaskCLI.records").contains(" 2:00 "));
    }

    @Test
    public void memoryOptimizedTaskInitializesAtEachExecute() throws Exception {
        // With memoryOptimized the definition is read again at each execute, so rewriting the file
        // between executes switches the second request from /a to /b.
        reset("transactionFilename=" + transaction.getPath(), "memoryOptimized=true");
        STMTask task = new STMTask("job@ep");
        task.start();
        task.execute();
        write(transaction, "-u " + server.url("/b") + "\n");
        task.execute();
        task.stop(1);

        assertEquals(Arrays.asList("GET /a", "GET /b"), server.paths());
    }

    @Test
    public void internalScheduleRunsMoreIterationsInOneExecute() throws Exception {
        // With internal scheduling one execute sends three requests: its own run plus the two
        // taskIterations, spaced by taskInterval, giving 1 + 2 = 3.
        reset("transactionFilename=" + transaction.getPath(), "taskScheduling=true", "taskIterations=2",
                "taskInterval=10");
        STMTask task = new STMTask("job@ep");
        task.start();
        task.execute();
        task.stop(1);

        assertEquals(3, server.paths().size());
    }

    @Test
    public void fatalErrorInInternalScheduleFailsTheTask() throws Exception {
        reset("transactionFilename=" + transaction.getPath(), "taskScheduling=true", "taskIterations=2",
                "taskInterval=10");
        // /a answers only after a 300 ms delay, which leaves the challenger time to change the
        // server while the schedule is still running.
        server.slow("/a", 300);
        // The challenger waits until the first request has arrived, then 100 ms more, and then
        // makes the server answer with 401 and an unknown authentication scheme. That fatal reply
        // hits the next request. If the thread is interrupted, it returns without changing the
        // server.
        Thread challenger = new Thread(() -> {
            try {
                while (server.received.isEmpty()) Thread.sleep(5);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            server.challenge("Authorization", 401, "WWW-Authenticate: Unknown realm=\"x\"");
        });
        STMTask task = new STMTask("job@ep");
        task.start();
        challenger.start();
        try {
            task.execute();
            fail("fatal error in the internal schedule was ignored");
        } catch (ExecutionFailedException expected) {
            assertTrue(read("job@ep.events").contains("Application Error: Failed executing task"));
        }
        // Only the first run and the one iteration that got the 401 reach the server, because the
        // failure ends the internal schedule before the second iteration.
        assertEquals(2, server.paths().size());
    }

    @Test
    public void stopBeforeStartAndMissingDefinitionEndTheTask() throws Exception {
        // Stopping a task that was never started writes no events file at all.
        new STMTask("job@ep").stop(1);
        assertFalse(new File(HOME, "job@ep.events").exists());

        // The definition file is never written, yet start() still succeeds; the failure only shows
        // at execute as an initialization error, and no request is sent.
        reset("transactionFilename=" + new File(HOME, "none.txt").getPath());
        STMTask task = new STMTask("job@ep");
        assertTrue(task.start());
        try {
            task.execute();
            fail("task without definition executed");
        } catch (ExecutionFailedException expected) {
            assertTrue(read("job@ep.events").contains("Application Error: Failed initializing task"));
        }
        assertTrue(server.paths().isEmpty());
    }
}
