/*
 * Test helpers that set up and inspect the program's home folder, run the command-line program and
 * serve pages. reset clears the home and configuration folders and writes new settings, and read
 * returns a file's text or empty text. runCLI runs the program in this JVM and captures standard
 * output, while runJava starts a fresh JVM so the exit code can be checked. WebServer records each
 * request into received, then answers from its pages, an optional challenge and optional delays.
 */
package com.syrerio.xtela.stm.stmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.stm.stmp.controller.STMTaskCLI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by the tests: the xs.user.dir folder with its settings and state files, a web server
 * on 127.0.0.1 that records what reaches it, and runs of the command-line program.
 */
public class TestSupport {

    /**
     * The test JVM must set xs.user.dir; new File with a null path throws, and class setup fails.
     */
    public static final File HOME = new File(System.getProperty("xs.user.dir"));
    public static final File CONFIG = new File(HOME, "configuration");

    /** Empties the state folder and writes the settings, "key=value" each. */
    public static void reset(String... settings) throws IOException {
        CONFIG.mkdirs();
        // Only plain files are removed from the home folder; subfolders other than configuration
        // keep their contents.
        for (File f : HOME.listFiles()) {
            if (f.isFile()) f.delete();
        }
        for (File f : CONFIG.listFiles()) {
            f.delete();
        }
        // Called with no settings, this writes a file holding only a newline, so every setting
        // takes its default.
        write(new File(CONFIG, "stm.properties"), String.join("\n", settings) + "\n");
    }

    public static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(String name) throws IOException {
        File file = new File(HOME, name);
        // A missing file reads as empty text, so assertions on it fail with their message instead
        // of an exception.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs STMTaskCLI.main in this JVM and returns what it printed. */
    public static String runCLI(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            STMTaskCLI.main(args);
        } finally {
            // Standard output is restored in finally, even when main throws.
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** Runs a class's main in a JVM of its own; returns its exit code and output. */
    public static Object[] runJava(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The child uses the same Java binary and class path, with the same home folder passed as
        // a system property.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Dxs.user.dir=" + HOME);
        command.add(mainClass);
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is an Integer at index 0, and the combined output is at index 1.
        return new Object[] { process.waitFor(), output };
    }

    /** One request as it reached the server. */
    public static class Received {
        public String method, path, body;
        public Map<String, List<String>> headers;

        public String header(String name) {
            List<String> values = headers.get(name);
            // Only the first value of a repeated header is returned.
            return values == null ? null : values.get(0);
        }

        public String toString() {
            return method + " " + path;
        }
    }

    /** A web server on 127.0.0.1; unknown paths answer 404. */
    public static class WebServer {
        /**
         * The server's handler thread adds to this list while the test reads it, hence the
         * synchronized list; paths locks it to iterate.
         */
        public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;
        private final Map<String, Object[]> pages = new HashMap<>();
        private final Map<String, Long> delays = new HashMap<>();
        private String authHeader, authChallenge;
        private int authStatus;

        public WebServer() throws IOException {
            // Port 0 lets the system pick a free port, which url and port read back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }

        /** The page at path: status, body and headers given as "Name: value". */
        public WebServer page(String path, int status, String body, String... headers) {
            // Stored as an Integer status, a String body and a String array of headers, the layout
            // handle casts back.
            pages.put(path, new Object[] { status, body, headers });
            return this;
        }

        /** Requests without the header named get the status with the challenge header "Name: value". */
        public WebServer challenge(String header, int status, String challenge) {
            // Only one challenge is active; a later call replaces it.
            authHeader = header;
            authStatus = status;
            authChallenge = challenge;
            return this;
        }

        /** The page at path answers after the delay. */
        public WebServer slow(String path, long millis) {
            delays.put(path, millis);
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public List<String> paths() {
            List<String> paths = new ArrayList<>();
            synchronized (received) {
                for (Received r : received) paths.add(r.toString());
            }
            return paths;
        }

        public void stop() {
            server.stop(0);
        }

        private void handle(HttpExchange exchange) throws IOException {
            Received r = new Received();
            r.method = exchange.getRequestMethod();
            // The recorded path includes any query string, while page lookup below uses the path
            // alone.
            r.path = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every request is recorded before the answer is chosen, so 404 and challenged
            // requests also appear in received.
            received.add(r);
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) page = new Object[] { 404, "not found", new String[0] };
            // The challenge overrides any page, including 404. For example,
            // challenge("Authorization", 401, "WWW-Authenticate: Basic realm=\"x\"") answers a
            // request lacking Authorization with 401, that header and an empty body.
            if (authHeader != null && r.header(authHeader) == null) page = new Object[] { authStatus, "", new String[] { authChallenge } };
            try {
                // The delay comes before the headers are sent, so the client waits for the status
                // line as well as the body.
                Thread.sleep(delays.getOrDefault(exchange.getRequestURI().getPath(), 0L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (String header : (String[]) page[2]) {
                int colon = header.indexOf(':');
                exchange.getResponseHeaders().add(header.substring(0, colon), header.substring(colon + 1).trim());
            }
            byte[] body = ((String) page[1]).getBytes(StandardCharsets.UTF_8);
            // For the JDK server a length of 0 means a chunked response, so an empty body is sent
            // as chunked with no bytes.
            exchange.sendResponseHeaders((Integer) page[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }
}
