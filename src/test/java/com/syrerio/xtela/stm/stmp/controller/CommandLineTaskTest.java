/*
 * Runs transaction files through STMTaskCLI against a local WebServer and checks the requests it
 * sends, with their headers and bodies. It also checks that a failed request stops the run and
 * that records and events are written to the home folder, and a separate JVM checks the usage text
 * and exit code. Each test starts from reset() with no settings and a server with two pages.
 */
package com.syrerio.xtela.stm.stmp.controller;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.xtela.stm.stmp.TestSupport.Received;
import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command-line run of a plain transaction file.
 */
public class CommandLineTaskTest {

    private WebServer server;

    @Before
    public void setUp() throws Exception {
        // With no settings, every property takes its default.
        reset();
        server = new WebServer().page("/index.html", 200, "<html>home</html>").page("/login", 200, "welcome");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The file is written in the home folder, which reset empties before each test.
     */
    private String transactionFile(String... lines) throws Exception {
        return write(new File(HOME, "transaction.txt"), String.join("\n", lines) + "\n").getPath();
    }

    @Test
    public void plainFileRunsRequestsInOrderAndWritesRecordsAndEvents() throws Exception {
        // The \\n in the source puts a backslash and n into the file; the header option reads that
        // as two separate headers, as the asserts below check.
        String file = transactionFile(
                "-u " + server.url("/index.html") + " -rm GET",
                "-u " + server.url("/login") + " -rm POST -hd \"X-First: one two\\nX-Second: three\" -cn \"user=a&note=b c\"",
                "-u " + server.url("/missing.html"));

        String output = runCLI("-fn", file);

        // The 404 request is last here, so all three requests reach the server.
        assertEquals(Arrays.asList("GET /index.html", "POST /login", "GET /missing.html"), server.paths());
        Received post = server.received.get(1);
        assertEquals("one two", post.header("X-First"));
        assertEquals("three", post.header("X-Second"));
        assertEquals("user=a&note=b c", post.body);
        assertTrue(output, output.contains("runs => 1; available runs => 0"));

        String[] records = read("STMTaskCLI.records").split("\n");
        assertTrue(records[0], records[0].contains(server.url("/index.html") + " 200 "));
        assertTrue(records[0], records[0].endsWith(" OK"));
        assertTrue(records[1], records[1].contains(server.url("/login") + " 200 "));
        assertTrue(records[2], records[2].contains(server.url("/missing.html") + " 404 0 -1 FAILED"));
        // The fourth record is the transaction summary, ending in ABORTED because its last request
        // failed.
        assertTrue(records[3], records[3].contains(" 1:-1 ") && records[3].endsWith(" ABORTED"));
        assertTrue(records[4], records[4].startsWith("#Historical report"));
        String events = read("STMTaskCLI.events");
        assertTrue(events, events.contains("Job Name=\"STMTaskCLI\" Job Started: New task"));
        assertTrue(events, events.contains("Job Completed: Task state released"));
    }

    @Test
    public void headerValueKeepsItsColonsAndOneQuotedArgumentEndsAtItsQuote() throws Exception {
        // The Referer and X-Origin values contain colons, and the quoted header argument must end
        // at its own closing quote for -cn and -th to be read separately.
        String file = transactionFile("-u " + server.url("/login") + " -rm POST -hd \"Referer:"
                + server.url("/index.html") + "\\nX-Origin:127.0.0.1:1\" -cn \"a=b\" -th 5000");

        runCLI("-fn", file);

        Received post = server.received.get(0);
        assertEquals(server.url("/index.html"), post.header("Referer"));
        assertEquals("127.0.0.1:1", post.header("X-Origin"));
        assertEquals("a=b", post.body);
    }

    @Test
    public void failedRequestAbortsTheRestOfTheTransaction() throws Exception {
        String file = transactionFile("-u " + server.url("/missing.html"), "-u " + server.url("/index.html"));

        runCLI("-fn", file);

        // After the 404 the second request is never sent.
        assertEquals(Arrays.asList("GET /missing.html"), server.paths());
        String records = read("STMTaskCLI.records");
        assertTrue(records, records.contains(" 404 0 -1 FAILED"));
        assertTrue(records, records.contains(" ABORTED"));
    }

    @Test
    public void withoutTransactionFileUsageIsPrintedAndExitIsNonZero() throws Exception {
        // A separate JVM is used because the exit code is checked.
        Object[] noFile = runJava(STMTaskCLI.class.getName(), "-qos");
        assertEquals(1, noFile[0]);
        assertTrue((String) noFile[1], ((String) noFile[1]).contains("Usage: STMTaskCLI"));

        // A missing transaction file also gives exit code 1 and the usage text, without a stack
        // trace.
        Object[] missing = runJava(STMTaskCLI.class.getName(), "-fn", new File(HOME, "none.txt").getPath());
        assertEquals(1, missing[0]);
        assertTrue((String) missing[1], ((String) missing[1]).contains("Usage: STMTaskCLI"));
        assertFalse((String) missing[1], ((String) missing[1]).contains("Exception"));
    }
}
