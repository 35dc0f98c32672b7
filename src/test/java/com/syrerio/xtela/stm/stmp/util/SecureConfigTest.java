/*
 * Runs the command-line task against local WebServer instances and checks which server saw each
 * request, which headers it carried, and what was written to STMTaskCLI.records and
 * STMTaskCLI.events. setUp makes a fresh target server and proxy before each test, and tearDown
 * stops them. The helpers write proxy and realm entries in the form
 * "host##host:port##realm##base64(user:password)", and transaction files in either a plain "-u
 * url" form or an XML form. Each test writes its config before starting the CLI, because the last
 * test shows that a bad config is rejected at start().
 */
package com.syrerio.xtela.stm.stmp.util;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;
import com.syrerio.xtela.stm.stmp.controller.STMTaskCLI;
import com.syrerio.xtela.stm.stmp.controller.TaskInitException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Proxies and realms from proxy.config and realm.config, request credentials and the retry
 * through the next proxy, in command-line runs against servers on 127.0.0.1.
 */
public class SecureConfigTest {

    /**
     * Both serve /index.html, so the tests tell which one was reached from the paths each
     * recorded, not from the page body.
     */
    private WebServer server, proxy;

    @Before
    public void setUp() throws Exception {
        reset();
        server = new WebServer().page("/index.html", 200, "home");
        proxy = new WebServer().page("/index.html", 200, "through the proxy");
    }

    @After
    public void tearDown() {
        server.stop();
        proxy.stop();
    }

    /** A port on 127.0.0.1 that refuses connections. */
    private static int refusingPort() throws Exception {
        // Port 0 asks for any free port. Closing the socket at the end of the try makes the port
        // free again, so a later connection finds nothing listening there unless something else
        // has taken the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static String entry(int port, String realm, String userAndPassword) {
        return "127.0.0.1##127.0.0.1:" + port + "##" + realm + "##"
                + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    private static String plainFile(String... lines) throws Exception {
        // Every call writes to the same HOME/transaction.txt, one line per argument, and adds a
        // final newline.
        return write(new File(HOME, "transaction.txt"), String.join("\n", lines) + "\n").getPath();
    }

    private static String xmlFile(String... urls) throws Exception {
        StringBuilder xml = new StringBuilder("<transaction>\n");
        // URLs go in unescaped, so a URL containing & or < would make the XML invalid.
        for (String url : urls) xml.append("  <request method=\"GET\"><url>").append(url).append("</url></request>\n");
        return write(new File(HOME, "transaction.xml"), xml.append("</transaction>\n").toString()).getPath();
    }

    @Test
    public void requestGoesThroughTheNextProxyWhenTheFirstRefuses() throws Exception {
        // The refusing entry comes first, so the request can only succeed if the next entry in the
        // file is tried.
        write(new File(CONFIG, "proxy.config"),
                "127.0.0.1##127.0.0.1:" + refusingPort() + "\n127.0.0.1##127.0.0.1:" + proxy.port() + "\n");

        runCLI("-xfn", xmlFile(server.url("/index.html")));

        // A request sent through a proxy carries the absolute URL, so the proxy records the full
        // server URL, not just the path.
        assertEquals(Collections.singletonList("GET " + server.url("/index.html")), proxy.paths());
        assertTrue(server.paths().isEmpty());
        String[] records = read("STMTaskCLI.records").split("\n");
        assertTrue(records[0], records[0].contains(server.url("/index.html") + " 200 ") && records[0].endsWith(" OK"));
        assertTrue(records[1], records[1].endsWith(" AVAILABLE"));
    }

    @Test
    public void requestFailsAndTransactionAbortsWhenTheProxiesOrTheAttemptsRunOut() throws Exception {
        // Case one allows 3 attempts but has only two proxies, and both refuse. Case two lists a
        // working third proxy, but maxHttpRequests=2 is used up by the two refusals before that
        // proxy is reached.
        String refusing = "127.0.0.1##127.0.0.1:" + refusingPort() + "\n127.0.0.1##127.0.0.1:" + refusingPort() + "\n";
        for (String[] settingAndProxies : new String[][] {
                { "maxHttpRequests=3", refusing },
                { "maxHttpRequests=2", refusing + "127.0.0.1##127.0.0.1:" + proxy.port() + "\n" } }) {
            reset(settingAndProxies[0]);
            write(new File(CONFIG, "proxy.config"), settingAndProxies[1]);

            // The transaction has two requests; only the first may run, and the second must leave
            // the transaction ABORTED.
            runCLI("-fn", plainFile("-u " + server.url("/index.html"), "-u " + server.url("/index.html")));

            String[] records = read("STMTaskCLI.records").split("\n");
            assertTrue(records[0], records[0].contains(server.url("/index.html") + " 0 0 -1 FAILED"));
            assertTrue(records[1], records[1].endsWith(" ABORTED"));
        }
        // Neither server nor proxy may be contacted in either case.
        assertTrue(server.paths().isEmpty());
        assertTrue(proxy.paths().isEmpty());
    }

    @Test
    public void proxyEntryWithCredentialsAnswersTheProxyChallenge() throws Exception {
        proxy.challenge("Proxy-Authorization", 407, "Proxy-Authenticate: Basic realm=\"p\"");
        write(new File(CONFIG, "proxy.config"), entry(proxy.port(), "p", "puser:ppass") + "\n");

        runCLI("-fn", plainFile("-u " + server.url("/index.html")));

        // The first request gets the 407 challenge; only the retry may carry the entry's
        // credentials.
        assertEquals(2, proxy.received.size());
        // The credentials are ASCII, so getBytes() with the default charset matches the UTF-8
        // encoding in entry().
        assertEquals("Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes()),
                proxy.received.get(1).header("Proxy-Authorization"));
        String records = read("STMTaskCLI.records");
        assertTrue(records, records.contains(" 200 ") && records.contains(" AVAILABLE"));
    }

    @Test
    public void webServerChallengeIsAnsweredFromTheRealmEntryAndFromRequestCredentials() throws Exception {
        server.challenge("Authorization", 401, "WWW-Authenticate: Basic realm=\"r\"");
        WebServer other = new WebServer().page("/index.html", 200, "other")
                .challenge("Authorization", 401, "WWW-Authenticate: Basic realm=\"o\"");
        try {
            // Only server has a realm entry, so other's credentials must come from the -un and -pw
            // values on its request line.
            write(new File(CONFIG, "realm.config"), entry(server.port(), "r", "ruser:rpass") + "\n");

            runCLI("-xfn", xmlFile(server.url("/index.html")));
            runCLI("-fn", plainFile("-u " + other.url("/index.html") + " -un ouser -pw opass"));

            // Only the last request is checked, because it is the one that follows the challenge.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("ruser:rpass".getBytes()),
                    server.received.get(server.received.size() - 1).header("Authorization"));
            assertEquals("Basic " + Base64.getEncoder().encodeToString("ouser:opass".getBytes()),
                    other.received.get(other.received.size() - 1).header("Authorization"));
            String records = read("STMTaskCLI.records");
            assertFalse(records, records.contains("FAILED"));
            // This counts the occurrences across both runs. For example, "a AVAILABLE\nb
            // AVAILABLE\n" splits into 3 pieces, giving 2; the trailing "\n" keeps the last piece
            // from being dropped as empty.
            assertEquals(records, 2, records.split(" AVAILABLE").length - 1);
        } finally {
            // tearDown stops only server and proxy, so this extra server is stopped here.
            other.stop();
        }
    }

    @Test
    public void invalidLineInEitherFileStopsTheTaskFromStarting() throws Exception {
        // Each case writes one invalid file: a proxy line with no port, or a realm entry whose
        // realm is "-".
        for (String[] config : new String[][] {
                { "proxy.config", "127.0.0.1##127.0.0.1\n" },
                { "realm.config", entry(server.port(), "-", "ruser:rpass") + "\n" } }) {
            reset();
            write(new File(CONFIG, config[0]), config[1]);
            String file = plainFile("-u " + server.url("/index.html"));
            try {
                // start() is called directly so that its TaskInitException reaches this catch; if
                // it returns normally, the test fails.
                new STMTaskCLI("STMTaskCLI", "STMTaskCLI").start(new String[] { "-fn", file });
                fail(config[0] + " accepted " + config[1]);
            } catch (TaskInitException e) {
                // The config has to be rejected before the job is reported as started.
                assertFalse(read("STMTaskCLI.events").contains("Job Started"));
            }
        }
        // Neither rejected config may lead to any request.
        assertTrue(server.paths().isEmpty());
    }
}
