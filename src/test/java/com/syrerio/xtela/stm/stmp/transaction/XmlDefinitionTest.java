/*
 * Writes an XML definition with a static GET of /index.html carrying Accept and Authorization
 * headers and a dynamic POST of /login with form content. The tests run it through the CLI, parse
 * it with STMAbstractTransaction.getTaskRequests to inspect the STMRequest fields, parse it under
 * the access monitor, and start STMTaskCLI in another process with a malformed file.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.TestSupport.Received;
import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.helpers.ParserFactory;

/**
 * Transaction definitions in XML (-xfn), read directly and under the access monitor.
 */
public class XmlDefinitionTest {

    private WebServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        // /index.html and /login are the two URLs the definition requests; both answer 200.
        server = new WebServer().page("/index.html", 200, "<html>home</html>").page("/login", 200, "welcome");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String definition() throws Exception {
        // Each call rewrites HOME/transaction.xml with the server's current URLs and returns its
        // path.
        return write(new File(HOME, "transaction.xml"), "<transaction>\n"
                + "  <request method=\"GET\" type=\"static\" version=\"HTTP/1.1\">\n"
                + "    <url>" + server.url("/index.html") + "</url>\n"
                + "    <header name=\"Accept\" value=\"text/html\"/>\n"
                + "    <header name=\"Authorization\" value=\"Basic dXNlcjpzZWNyZXQ=\"/>\n"
                + "  </request>\n"
                + "  <request method=\"POST\" type=\"dynamic\">\n"
                + "    <url>" + server.url("/login") + "</url>\n"
                + "    <content>user=a&amp;pw=b</content>\n"
                + "  </request>\n"
                + "</transaction>\n").getPath();
    }

    private List<STMRequest> requests(String transDef) throws Exception {
        // getTaskRequests returns an Enumeration; Collections.list turns it into a list in the
        // definition's order.
        return Collections.list(STMAbstractTransaction.getTaskRequests(transDef, new TraceLogger()));
    }

    @Test
    public void xmlDefinitionRunsAgainstServer() throws Exception {
        runCLI("-xfn", definition());

        assertEquals(Arrays.asList("GET /index.html", "POST /login"), server.paths());
        Received get = server.received.get(0);
        assertEquals("text/html", get.header("Accept"));
        // The recorded Authorization header is not sent on playback; its credentials end up in the
        // request's authorized user and password, as the next test checks.
        assertNull("stale Authorization header replayed", get.header("Authorization"));
        assertEquals("user=a&pw=b", server.received.get(1).body);
        String records = read("STMTaskCLI.records");
        assertTrue(records, records.contains(server.url("/login") + " 200 "));
        assertTrue(records, records.contains(" AVAILABLE"));
        String events = read("STMTaskCLI.events");
        assertTrue(events, events.contains("Job Started: New task"));
        assertTrue(events, events.contains("Job Completed: Task state released"));
    }

    @Test
    public void attributesAndAuthorizationHeaderFillTheRequest() throws Exception {
        List<STMRequest> requests = requests(definition());

        STMRequest get = requests.get(0);
        // The user and password are read from the Basic Authorization header of the first request.
        assertEquals("user", get.getAuthorizedUser());
        assertEquals("secret", get.getAuthorizedPassword());
        assertEquals("HTTP/1.1", get.getProtocolVersion());
        // Host and URI come from splitting the URL, whose server listens on 127.0.0.1.
        assertEquals("127.0.0.1", get.getHost());
        assertEquals("/index.html", get.getURI());
        assertEquals("dynamic", requests.get(1).getRequestType());
        assertEquals("POST", requests.get(1).getRequestMethod());
    }

    @Test
    public void monitoredParseReportsItsOutcome() throws Exception {
        // standAloneMode=false with tcdAccessTimeout runs parsing under the access monitor, and a
        // well-formed file still yields both requests.
        reset("standAloneMode=false", "tcdAccessTimeout=5000");
        assertEquals(2, requests(definition()).size());

        File malformed = write(new File(HOME, "malformed.xml"), "<transaction><request>");
        // The Xerces SAX parser is named by class, and run() is called in this thread, so the
        // status is ready right after it returns.
        MonitoredTransactionAccess access = new MonitoredTransactionAccess(
                ParserFactory.makeParser("org.apache.xerces.parsers.SAXParser"), malformed.getPath(), new TraceLogger());
        access.run();
        // getStatus() is false for the unterminated document.
        assertFalse(access.getStatus());
        try {
            // The same malformed file given to getTaskRequests throws TransactionInitException
            // with status code 1.
            requests(malformed.getPath());
            fail("malformed definition accepted");
        } catch (TransactionInitException expected) {
            assertEquals(1, expected.getStatusCode());
        }
    }

    @Test
    public void malformedDefinitionStopsTheStartWithUsage() throws Exception {
        File malformed = write(new File(HOME, "malformed.xml"), "<transaction><request><url>not a url</url>");
        // The CLI must exit with code 1 and print its usage text.
        Object[] result = runJava("com.syrerio.xtela.stm.stmp.controller.STMTaskCLI", "-xfn", malformed.getPath());
        assertEquals(1, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains("Usage: STMTaskCLI"));
        // The output must hold no stack-trace frames from com.syrerio.
        assertFalse((String) result[1], ((String) result[1]).contains("at com.syrerio"));
    }
}
