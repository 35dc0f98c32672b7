/*
 * Serves a /first page with a given body and headers, runs a two-request definition of /first and
 * /next through the CLI, and returns the Cookie header the server got with the second request.
 * Cookies can come from Set-Cookie headers or from META tags in the page.
 */
package com.syrerio.xtela.stm.stmp.transaction;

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
 * Cookies of the first page, from its headers and its META tags, go with the second request.
 */
public class CookieTest {

    private WebServer server;

    @Before
    public void setUp() throws Exception {
        // The configuration is reset and the cookies CookieModule holds are discarded, so cookies
        // from earlier tests cannot show up in the Cookie header.
        reset();
        CookieModule.discardAllCookies();
        server = new WebServer().page("/next", 200, "next");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String run(String firstPage, String... firstHeaders) throws Exception {
        // The page for /first is set per test, together with any extra header lines such as
        // Set-Cookie.
        server.page("/first", 200, firstPage, firstHeaders);
        String file = write(new File(HOME, "transaction.txt"),
                "-u " + server.url("/first") + "\n-u " + server.url("/next") + "\n").getPath();
        runCLI("-fn", file);
        assertEquals(Arrays.asList("GET /first", "GET /next"), server.paths());
        // received.get(1) is the request to /next, the first request that can carry cookies set by
        // /first.
        String cookie = server.received.get(1).header("Cookie");
        // A missing header becomes "", so the contains checks run without a null.
        return cookie == null ? "" : cookie;
    }

    private static String meta(String cookie) {
        return "<meta http-equiv=\"Set-Cookie\" content=\"" + cookie + "; Path=/; Domain=127.0.0.1\">";
    }

    @Test
    public void cookiesOfHeaderAndMetaAreSentWithNextRequest() throws Exception {
        String cookie = run("<html><head>" + meta("m=fromMeta") + "</head><body>first</body></html>",
                "Set-Cookie: h=fromHeader; Path=/");

        assertTrue(cookie, cookie.contains("h=fromHeader"));
        assertTrue(cookie, cookie.contains("m=fromMeta"));
        // The first request carries no Cookie header, so the cookies in the second must come from
        // /first's response.
        assertNull(server.received.get(0).header("Cookie"));
    }

    @Test
    public void metaCookieWithoutDomainOrPathKeepsItsWholeValue() throws Exception {
        // Without Path or Domain attributes, the whole value including each "=" must survive, so
        // the cookie is sent as "sid=a=b==".
        String cookie = run("<html><head><meta http-equiv=\"Set-Cookie\" content=\"sid=a=b==\"></head></html>");

        assertTrue(cookie, cookie.contains("sid=a=b=="));
    }

    @Test
    public void metaCookieExpiresInEitherDateFormIsParsed() throws Exception {
        // One cookie expires in the future, and two have past expiries written in different date
        // forms: one with a numeric month and one with a month name.
        String cookie = run("<html><head>"
                + meta("future=1; Expires=Friday, 01-Jan-2100 10:00:00 GMT")
                + meta("pastAlternate=2; Expires=Saturday, 01-01-2000 10:00:00 GMT")
                + meta("pastUniversal=3; Expires=Saturday, 01-Jan-2000 10:00:00 GMT")
                + "</head></html>");

        // Only the unexpired cookie is sent; both past ones are dropped, which shows that each
        // date form was parsed.
        assertTrue(cookie, cookie.contains("future=1"));
        assertFalse(cookie, cookie.contains("pastAlternate"));
        assertFalse(cookie, cookie.contains("pastUniversal"));
    }
}
