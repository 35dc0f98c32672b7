/*
 * Runs transaction definitions through the CLI against a local WebServer and checks, from the
 * paths and bodies the server received, how a value found in one response replaces a recorded
 * value in later requests. runXml builds an XML definition with one UrlPatternExchanger module,
 * whose properties come from name/value pairs, followed by the requests. sidModule supplies those
 * pairs for session-id style values. The last test uses a plain definition without a module and
 * checks that a Refresh URL is followed instead.
 */
package com.syrerio.xtela.stm.stmp.dynamic;

import static com.syrerio.xtela.stm.stmp.TestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.xtela.stm.stmp.TestSupport.WebServer;

import HTTPClient.CookieModule;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dynamic playback: requests after the first take values of the previous response through the
 * module of the XML definition, or follow the previous page's Refresh URL.
 */
public class DynamicPlaybackTest {

    private WebServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts with dynamic playback on; one test turns it off midway to show the
        // recorded values replayed unchanged.
        reset("dynamicPlaybackEnabled=true");
        // Cookies that CookieModule held from earlier runs are dropped, so they cannot reach this
        // test's server.
        CookieModule.discardAllCookies();
        server = new WebServer().page("/second", 200, "no value here").page("/third", 200, "third");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs an XML definition: the module with the properties given, then the requests. */
    private void runXml(String[][] properties, String... requests) throws Exception {
        // The module comes first and the requests follow it, one per line, inside the transaction
        // element.
        StringBuilder xml = new StringBuilder("<transaction>\n");
        xml.append("<module class=\"com.syrerio.xtela.stm.stmp.modules.UrlPatternExchanger\">\n");
        for (String[] p : properties) {
            xml.append("<property name=\"").append(p[0]).append("\" value=\"").append(p[1]).append("\"/>\n");
        }
        xml.append("</module>\n").append(String.join("\n", requests)).append("\n</transaction>\n");
        // write returns the file it wrote, so its path goes straight to the -xfn option.
        runCLI("-xfn", write(new File(HOME, "transaction.xml"), xml.toString()).getPath());
    }

    private String get(String path) {
        return "<request method=\"GET\"><url>" + server.url(path) + "</url></request>";
    }

    /**
     * Group 1 of regexpSearch, matched in the previous response, replaces group 1 of
     * regexpReplace, matched in the recorded request. For example, a response "sid=NEW1" turns
     * "/second?sid=OLD" into "/second?sid=NEW1".
     */
    private static String[][] sidModule(String search, String stateful) {
        return new String[][] { { "regexpSearch", search }, { "regexpReplace", "sid=(\\w+)" },
                { "searchGroup", "1" }, { "replaceGroup", "1" }, { "stateful", stateful } };
    }

    @Test
    public void valueOfFirstPageReplacesRecordedValueInUriAndContentOnlyUnderDynamicPlayback() throws Exception {
        // The link in the first page is the only place NEW1 appears, so any NEW1 the server
        // receives later must come from this response.
        server.page("/first", 200, "<a href=\"/second?sid=NEW1\">go</a>");
        // The content is XML-escaped with &amp;, so the server receives the plain body
        // "user=a&sid=OLD"; the value is replaced in both the URL and the body.
        String post = "<request method=\"POST\"><url>" + server.url("/second?sid=OLD") + "</url>"
                + "<content>user=a&amp;sid=OLD</content></request>";

        runXml(sidModule("sid=(\\w+)", "true"), get("/first"), post);

        assertEquals(Arrays.asList("GET /first", "POST /second?sid=NEW1"), server.paths());
        assertEquals("user=a&sid=NEW1", server.received.get(1).body);

        // With dynamic playback off, the same definition replays OLD in both the URL and the body.
        reset("dynamicPlaybackEnabled=false");
        server.received.clear();
        runXml(sidModule("sid=(\\w+)", "true"), get("/first"), post);
        assertEquals(Arrays.asList("GET /first", "POST /second?sid=OLD"), server.paths());
        assertEquals("user=a&sid=OLD", server.received.get(1).body);
    }

    @Test
    public void statefulModuleKeepsValueWhenNextPageHasNone() throws Exception {
        server.page("/first", 200, "sid=NEW1");

        // /second answers "no value here", so with stateful true the third request still gets
        // NEW1, taken from /first.
        runXml(sidModule("sid=(\\w+)", "true"), get("/first"), get("/second?sid=OLD"), get("/third?sid=OLD"));
        assertEquals(Arrays.asList("GET /first", "GET /second?sid=NEW1", "GET /third?sid=NEW1"), server.paths());

        server.received.clear();
        // With stateful false, the page with no match leaves no value, so the third request keeps
        // its recorded OLD.
        runXml(sidModule("sid=(\\w+)", "false"), get("/first"), get("/second?sid=OLD"), get("/third?sid=OLD"));
        assertEquals(Arrays.asList("GET /first", "GET /second?sid=NEW1", "GET /third?sid=OLD"), server.paths());
    }

    @Test
    public void recordedValueWithPatternCharactersIsReplacedAsText() throws Exception {
        server.page("/first", 200, "sid=NEW1");

        // The recorded value "OLD+1" contains the regex character "+". The whole value is still
        // replaced as plain text, giving "sid=NEW1". No stateful property is given here.
        runXml(new String[][] { { "regexpSearch", "sid=(\\w+)" }, { "regexpReplace", "sid=(\\S+)" },
                { "searchGroup", "1" }, { "replaceGroup", "1" } }, get("/first"), get("/second?sid=OLD+1"));

        assertEquals(Arrays.asList("GET /first", "GET /second?sid=NEW1"), server.paths());
    }

    @Test
    public void setCookieQualifierSearchesSessionCookiesInsteadOfPage() throws Exception {
        // The page body holds sid=PAGE, while the cookie header carries COOKIE1.
        server.page("/first", 200, "sid=PAGE", "Set-Cookie: sid=COOKIE1; Path=/");

        // The "HeaderField$ Set-Cookie:" prefix makes the search run over the session cookies
        // rather than the page, so COOKIE1 is used and PAGE is not.
        runXml(sidModule("HeaderField$ Set-Cookie:sid=(\\w+)", "true"), get("/first"), get("/second?sid=OLD"));

        assertEquals(Arrays.asList("GET /first", "GET /second?sid=COOKIE1"), server.paths());
    }

    @Test
    public void requestWithoutModuleFollowsRefreshUrlOfPreviousPageWhenItHasOne() throws Exception {
        // The META Refresh of /first points at /third.
        server.page("/first", 200, "<html><head><meta http-equiv=\"Refresh\" content=\"0; URL="
                + server.url("/third") + "\"></head></html>");
        String lines = "-u " + server.url("/first") + "\n-u " + server.url("/second") + "\n-u " + server.url("/second") + "\n";

        runCLI("-fn", write(new File(HOME, "transaction.txt"), lines).getPath());

        // The second request goes to /third instead of its recorded /second because /first carried
        // a Refresh URL; /third has none, so the third request keeps /second.
        assertEquals(Arrays.asList("GET /first", "GET /third", "GET /second"), server.paths());
    }
}
