/*
 * Executes one STMTask three times over a definition of /a and /b, changing the server between
 * runs: /a is delayed 150, 0 and 60 ms, and /b answers 200, 500 and 200. Standard output of each
 * execute is captured as that run's report line. The run records supply the measured response
 * times, and the expected report and historical figures are computed from those times, so the test
 * holds whatever the actual timings are. The events must show /b failing in the second run and
 * recovering in the third.
 */
package com.syrerio.xtela.stm.stmp.handler;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;
import com.syrerio.xtela.stm.stmp.controller.STMTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The endpoint task over three runs: the monitor's events when a URL fails and recovers, and
 * the report's figures after each run and in the historical report.
 */
public class MonitorReportTest {

    @Test
    public void urlFailingInSecondRunGivesFailedAndRecoveredEventsAndReportKeepsFigures() throws Exception {
        WebServer server = new WebServer().page("/a", 200, "a").page("/b", 200, "b");
        String urlB = server.url("/b");
        File file = new File(HOME, "transaction.txt").getAbsoluteFile();
        // default mode: the transaction set up at start() serves every run, after an aborted one too
        reset("transactionFilename=" + file);
        write(file, "-u " + server.url("/a") + "\n-u " + urlB + "\n");
        STMTask task = new STMTask("job@ep");
        task.setTaskConstraints(new StmTaskConstraints(0, new StmTransConstraints(0)));
        task.start();
        List<String> reports = new ArrayList<>();
        // Both arrays are indexed by run number: run 1 (index 1) is the one where /b answers 500.
        long[] delays = { 150, 0, 60 };
        int[] statusOfB = { 200, 500, 200 };
        for (int run = 0; run < 3; run++) {
            server.slow("/a", delays[run]).page("/b", statusOfB[run], "b");
            // System.out is swapped for a buffer around execute and restored in finally, so a
            // failing execute cannot leave output redirected.
            PrintStream out = System.out;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            System.setOut(new PrintStream(buffer, true));
            try {
                task.execute();
            } finally {
                System.setOut(out);
            }
            reports.add(buffer.toString().trim());
        }
        task.stop(1);
        server.stop();

        List<Long> times = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        for (String record : read("job@ep.records").split("\n")) {
            String[] fields = record.split(" ");
            // Run records are the lines with 11 space-separated fields whose fourth field ends in
            // ":-1"; field 8 holds the response time and field 10 the run status. Per-request
            // records fail this filter.
            if (fields.length == 11 && fields[3].endsWith(":-1")) {
                times.add(Long.parseLong(fields[8]));
                statuses.add(fields[10]);
            }
        }
        assertEquals(Arrays.asList("AVAILABLE", "ABORTED", "AVAILABLE"), statuses);
        // Only the first and third runs are delayed, so only those have lower bounds; the aborted
        // middle run's time is left unchecked.
        assertTrue(times.toString(), times.get(0) >= 150 && times.get(2) >= 60);
        // Availability is available runs divided by runs, as Java prints a double: 1/1 gives
        // 100.0%, 1/2 gives 50.0%, and 2/3 gives 66.66666666666667%.
        String[] available = { "runs => 1; available runs => 1; availability => 100.0%",
                               "runs => 2; available runs => 1; availability => 50.0%",
                               "runs => 3; available runs => 2; availability => 66.66666666666667%" };
        for (int run = 0; run < 3; run++) {
            List<Long> upTo = times.subList(0, run + 1);
            long sum = upTo.stream().mapToLong(Long::longValue).sum();
            // Each report covers the runs so far, and its average uses integer division; for
            // example, times 160, 5 and 70 give 235 / 3 = 78 ms in the third report.
            assertEquals("Report for task job@ep: " + available[run] + "; response time minimum => "
                         + upTo.stream().mapToLong(Long::longValue).min().getAsLong() + " ms, average => "
                         + sum / (run + 1) + " ms, maximum => " + upTo.stream().mapToLong(Long::longValue).max().getAsLong()
                         + " ms", reports.get(run));
        }
        String records = read("job@ep.records");
        long min = Math.min(times.get(0), Math.min(times.get(1), times.get(2)));
        long max = Math.max(times.get(0), Math.max(times.get(1), times.get(2)));
        // The historical block in the records file repeats the same figures over all three runs.
        String historical = "totalTransactions = 3\navailableTransactions = 2\navailability = 66.66666666666667\n"
                + "minimumResponseTime = " + min + "\naverageResponseTime = " + (times.get(0) + times.get(1) + times.get(2)) / 3
                + "\nmaximumResponseTime = " + max + "\n";
        assertTrue(records, records.contains(historical));

        String events = read("job@ep.events");
        List<String> monitorEvents = new ArrayList<>();
        for (String event : events.split("\n")) {
            // Text before "URL" is cut off, so the event's prefix does not affect the comparison.
            // Only one failure and one recovery are expected, because /b succeeds in the first
            // run.
            if (event.contains("URL failed") || event.contains("URL recovered")) monitorEvents.add(event.substring(event.indexOf("URL")));
        }
        assertEquals(Arrays.asList("URL failed: " + urlB, "URL recovered: " + urlB), monitorEvents);
        assertTrue(events, events.contains("URL => " + urlB + "; response code => 500"));
    }
}
