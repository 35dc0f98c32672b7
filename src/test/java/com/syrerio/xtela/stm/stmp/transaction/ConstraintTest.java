/*
 * Runs plain transaction files against a local WebServer with /slow and /index.html, either
 * through STMTask or through the CLI, and checks thresholds, response codes and the -fr, -qos,
 * -log and -debug options through the events, records and standard error they produce.
 * transactionFile rewrites HOME/transaction.txt with the given lines. lines keeps only the text
 * lines that contain a fragment, which lets a test count the events of one kind.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;
import com.syrerio.xtela.stm.stmp.controller.STMTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Response-time thresholds and response codes of requests and transactions, and the options
 * -fr, -qos, -log and -debug.
 */
public class ConstraintTest {

    private WebServer server;

    @Before
    public void setUp() throws Exception {
        server = new WebServer().page("/slow", 200, "slow").page("/index.html", 200, "home");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String transactionFile(String... lines) throws Exception {
        // The lines are joined with newlines and end with one, one request per line.
        return write(new File(HOME, "transaction.txt"), String.join("\n", lines) + "\n").getPath();
    }

    /**
     * The returned lines keep their order in the text, so index 0 is the earliest matching event.
     */
    private static String[] lines(String text, String part) {
        return Arrays.stream(text.split("\n")).filter(l -> l.contains(part)).toArray(String[]::new);
    }

    @Test
    public void slowRequestAndSlowTransactionEachGiveOneEventFastOnesNone() throws Exception {
        reset();
        // "-th 150" sets a per-request response-time threshold of 150 ms on each URL.
        String file = transactionFile("-u " + server.url("/slow") + " -th 150", "-u " + server.url("/index.html") + " -th 150");
        // The configuration is written directly as stm.properties, holding only
        // transactionFilename.
        write(new File(CONFIG, "stm.properties"), "transactionFilename=" + file + "\n");
        // /slow takes at least 300 ms in the first execute, which is over both the 150 ms request
        // threshold and the 250 ms transaction threshold. With the delay removed, the second
        // execute stays under both, so exactly two events are expected.
        server.slow("/slow", 300);
        STMTask task = new STMTask("job@ep");
        // 250 is the transaction threshold that the overall event reports as "threshold => 250
        // ms".
        task.setTaskConstraints(new StmTaskConstraints(250, new StmTransConstraints(0)));
        task.start();
        task.execute();
        server.slow("/slow", 0);
        task.execute();
        task.stop(1);

        String[] events = lines(read("job@ep.events"), "threshold exceeded");
        assertEquals(Arrays.toString(events), 2, events.length);
        // Pattern.quote makes the URL's dots and colon match literally.
        Pattern request = Pattern.compile("URL => " + Pattern.quote(server.url("/slow")) + "; response time => (\\d+) ms; threshold => 150 ms$");
        Pattern overall = Pattern.compile("Overall transaction; response time => (\\d+) ms; threshold => 250 ms$");
        Matcher m = request.matcher(events[0]);
        assertTrue(events[0], m.find() && Long.parseLong(m.group(1)) >= 300);
        m = overall.matcher(events[1]);
        assertTrue(events[1], m.find() && Long.parseLong(m.group(1)) >= 300);
    }

    @Test
    public void errorCodesGiveEventsAndFailedRecordsAndRunToEndCountsTheRunUnavailable() throws Exception {
        // runToEndOfTransaction keeps sending the requests after a failing one, so all three reach
        // the server, and the run is still counted as unavailable.
        reset("runToEndOfTransaction=true");
        server.page("/error", 500, "broken");
        String file = transactionFile("-u " + server.url("/missing"), "-u " + server.url("/error"), "-u " + server.url("/index.html"));

        String output = runCLI("-fn", file);

        assertEquals(Arrays.asList("GET /missing", "GET /error", "GET /index.html"), server.paths());
        assertTrue(output, output.contains("runs => 1; available runs => 0;"));
        String[] records = read("STMTaskCLI.records").split("\n");
        // Failed requests end with FAILED after their response code. The last record, records[3],
        // is the run record, ending in UNAVAILABLE.
        assertTrue(records[0], records[0].contains(server.url("/missing") + " 404 0 -1 FAILED"));
        assertTrue(records[1], records[1].contains(server.url("/error") + " 500 0 -1 FAILED"));
        assertTrue(records[2], records[2].contains(server.url("/index.html") + " 200 ") && records[2].endsWith(" OK"));
        assertTrue(records[3], records[3].contains(" 1:-1 ") && records[3].endsWith(" UNAVAILABLE"));
        String[] events = lines(read("STMTaskCLI.events"), "HTTP request failed");
        assertEquals(Arrays.toString(events), 2, events.length);
        assertTrue(events[0], events[0].endsWith("URL => " + server.url("/missing") + "; response code => 404"));
        assertTrue(events[1], events[1].endsWith("URL => " + server.url("/error") + "; response code => 500"));
    }

    @Test
    public void redirectIsFollowedOnlyWithFr() throws Exception {
        // /old answers 302 with a Location header that points at /index.html.
        server.page("/old", 302, "", "Location: " + server.url("/index.html"));
        reset();
        String file = transactionFile("-u " + server.url("/old"));

        // Without -fr only /old is requested, and its record keeps the 302.
        runCLI("-fn", file);
        assertEquals(Arrays.asList("GET /old"), server.paths());
        assertTrue(read("STMTaskCLI.records"), read("STMTaskCLI.records").contains(server.url("/old") + " 302 "));

        server.received.clear();
        reset();
        file = transactionFile("-u " + server.url("/old"));
        // With -fr the redirect is followed, and /old's record shows the final 200.
        runCLI("-fn", file, "-fr");
        assertEquals(Arrays.asList("GET /old", "GET /index.html"), server.paths());
        assertTrue(read("STMTaskCLI.records"), read("STMTaskCLI.records").contains(server.url("/old") + " 200 "));
    }

    @Test
    public void qosModeRecordsServiceTimeElseMinusOne() throws Exception {
        server.slow("/slow", 100);
        reset();
        String file = transactionFile("-u " + server.url("/slow"));

        runCLI("-fn", file);
        String[] records = read("STMTaskCLI.records").split("\n");
        // Without -qos the field before the status is -1, both in the request record and in the
        // run record.
        assertTrue(records[0], records[0].endsWith(" -1 OK"));
        assertTrue(records[1], records[1].endsWith(" -1 AVAILABLE"));

        reset();
        file = transactionFile("-u " + server.url("/slow"));
        runCLI("-fn", file, "-qos");
        records = read("STMTaskCLI.records").split("\n");
        for (String record : Arrays.copyOf(records, 2)) {
            String[] fields = record.split(" ");
            // Field 8 is the round-trip time and field 9 the service time; the service time must
            // cover the 100 ms server delay and not exceed the round trip.
            long roundTrip = Long.parseLong(fields[8]), serviceTime = Long.parseLong(fields[9]);
            assertTrue(record, serviceTime >= 100 && serviceTime <= roundTrip);
        }
    }

    @Test
    public void logAndDebugWriteTheTraceToStandardErrorOnlyWhenGiven() throws Exception {
        // The empty option set is the control case: with no option, standard error must stay
        // empty.
        String[][] options = { {}, { "-log" }, { "-debug" } };
        for (String[] option : options) {
            reset();
            String file = transactionFile("-u " + server.url("/index.html"));
            // With no option only "-fn file" is passed; otherwise the single option is appended.
            String[] args = option.length == 0 ? new String[] { "-fn", file } : new String[] { "-fn", file, option[0] };
            PrintStream err = System.err;
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            // Standard error is swapped for a buffer and restored in finally even if the run
            // throws.
            System.setErr(new PrintStream(trace, true));
            try {
                runCLI(args);
            } finally {
                System.setErr(err);
            }
            String text = trace.toString();
            if (option.length == 0) {
                assertEquals("", text);
            } else {
                assertTrue(text, text.contains("STMResponse.execute: Response code => 200"));
                assertTrue(text, text.contains("Resource status prior to exiting application"));
            }
        }
    }
}
