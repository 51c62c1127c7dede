/*
 * Drives ice.net's HttpURLConnection, reached through java.net.URL once LocalServer has installed
 * the handler factory, against a local JDK HttpServer that records each request. Each test
 * registers handlers, makes requests and checks both what the connection reports and what the
 * server received. The cases cover status and headers, chunked bodies, 304 without a cache, POST
 * bodies, redirects and their limits, Authorization across origins, error exceptions, retries on
 * 400, and fallback addresses carried in the URL path.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpURLConnectionTest {

    private final LocalServer server;

    HttpURLConnectionTest() throws Exception {
        server = new LocalServer();
    }

    @AfterEach
    void stop() {
        server.close();
        // The managers are static on HttpURLConnection, so one test's manager would otherwise leak
        // into the next.
        LocalServer.resetManagers();
    }

    @Test
    void getReadsStatusHeadersAndBody() throws Exception {
        server.on("/page", x -> LocalServer.reply(x, 200, "hello body", "X-Test", "yes"));
        server.on("/chunked", x -> {
            // A length of 0 makes the JDK server send a chunked body, and each flush puts one part
            // on the wire.
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            for (int i = 0; i < 3; i++) {
                out.write(("part" + i + ";").getBytes());
                out.flush();
            }
            out.close();
        });

        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/page").openConnection();
        assertTrue(c instanceof HttpURLConnection);
        assertEquals("hello body", LocalServer.read(c));
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", c.getResponseMessage());
        // Index 0 is the status line, as in java.net.HttpURLConnection.
        assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
        assertEquals("yes", c.getHeaderField("x-test"));
        // 10 is the length of "hello body".
        assertEquals("10", c.getHeaderField("Content-Length"));
        // Header keys start at index 1 and must be reported in lower case. The value at the same
        // index must match the key found.
        int i = 1;
        while (!"x-test".equals(c.getHeaderFieldKey(i)))
            i++;
        assertEquals("yes", c.getHeaderField(i));
        assertEquals("GET", server.last().method);
        assertEquals("/page", server.last().uri);

        {
            java.net.URLConnection chunked = server.url("/chunked").openConnection();
            assertEquals("part0;part1;part2;", LocalServer.read(chunked));
            assertEquals("chunked", chunked.getHeaderField("transfer-encoding"));
        }
    }

    @Test
    void chunkedBodyEndsWithoutWaitingForClose() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // One 5-byte chunk followed by the zero-length last chunk. The raw peer keeps the socket
        // open until held is counted down, so the read must end at the last chunk, not at the end
        // of the stream, or the 3-second timeout fails.
        String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n";
        try (ServerSocket raw = LocalServer.raw(chunked, held)) {
            URL url = new URL("http://127.0.0.1:" + raw.getLocalPort() + "/");
            assertEquals("hello", assertTimeoutPreemptively(Duration.ofSeconds(3), () -> LocalServer.read(url.openConnection())));
        } finally {
            // Releasing the peer in finally lets its thread end even when the assertion fails.
            held.countDown();
        }
    }

    @Test
    void notModifiedWithoutCacheEntryIsReturnedAsIs() throws Exception {
        server.on("/same", x -> LocalServer.reply(x, 304, ""));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/same").openConnection();
        // The request is sent with an If-Modified-Since time one minute in the past. No cache
        // manager is installed, so the connection must hand the 304 and its empty body to the
        // caller.
        c.setIfModifiedSince(System.currentTimeMillis() - 60_000);
        assertEquals("", LocalServer.read(c));
        assertEquals(304, c.getResponseCode());
        assertNotNull(server.last().header("If-Modified-Since"));
    }

    @Test
    void postSendsBodyWithContentLength() throws Exception {
        server.on("/post", x -> LocalServer.reply(x, 200, "got it"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/post").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain");
        // Writing a body turns the request into a POST. The body "name=value&x=1" is 14 bytes,
        // which is the Content-Length the server must see.
        c.getOutputStream().write("name=value&x=1".getBytes());
        assertEquals("got it", LocalServer.read(c));
        LocalServer.Request r = server.last();
        assertEquals("POST", r.method);
        assertEquals("name=value&x=1", new String(r.body));
        assertEquals("14", r.header("Content-Length"));
        assertEquals("text/plain", r.header("Content-Type"));
    }

    @Test
    void redirectsContinueAsGetToRelativeLocation() throws Exception {
        // The relative Location "to?q=1", resolved against /from, gives /to?q=1.
        server.on("/from", x -> LocalServer.reply(x, 303, "", "Location", "to?q=1"));
        server.on("/to", x -> LocalServer.reply(x, 200, "arrived"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/from").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("data".getBytes());
        assertEquals("arrived", LocalServer.read(c));
        assertEquals(server.url("/to?q=1"), c.getURL());
        // The first request is the POST. After the 303 the follow-up must be a GET with no body
        // and no Content-Length.
        assertEquals("POST", server.requests.get(0).method);
        LocalServer.Request r = server.last();
        assertEquals("GET", r.method);
        assertEquals("/to?q=1", r.uri);
        assertEquals(0, r.body.length);
        assertNull(r.header("Content-Length"));
    }

    @Test
    void redirectsStopAfterTen() throws Exception {
        AtomicInteger n = new AtomicInteger();
        // Each reply points to a new path, /loop1, /loop2 and so on, so the redirect limit is
        // reached without any URL repeating.
        server.on("/loop", x -> LocalServer.reply(x, 302, "", "Location", "/loop" + n.incrementAndGet()));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/loop").openConnection();
        c.getInputStream();
        assertEquals(302, c.getResponseCode());
        // 11 requests are the original plus ten redirects. The last 302 is then returned as the
        // response instead of being followed.
        assertEquals(11, server.requests.size());
    }

    @Test
    void authorizationIsDroppedWhenRedirectLeavesTheOrigin() throws Exception {
        try (LocalServer other = new LocalServer()) {
            other.on("/", x -> LocalServer.reply(x, 200, "other"));
            server.on("/same", x -> LocalServer.reply(x, 302, "", "Location", "/next"));
            server.on("/next", x -> LocalServer.reply(x, 302, "", "Location", other.url("/away").toString()));

            java.net.URLConnection c = server.url("/same").openConnection();
            c.setRequestProperty("Authorization", "Basic c2VjcmV0");
            assertEquals("other", LocalServer.read(c));
            // server.last() is /next, reached from /same on the same origin, so it still carries
            // the header. The hop to the other server's port is a different origin and must drop
            // it.
            assertEquals("Basic c2VjcmV0", server.last().header("Authorization"));
            assertNull(other.last().header("Authorization"));
        }
    }

    @Test
    void forbiddenAndNotFoundThrow() throws Exception {
        server.on("/forbidden", x -> LocalServer.reply(x, 403, "no"));
        server.on("/missing", x -> LocalServer.reply(x, 404, "no"));
        // Both errors surface from getInputStream as ice.net exception types.
        assertThrows(ForbiddenException.class, () -> server.url("/forbidden").openConnection().getInputStream());
        assertThrows(URLNotFoundException.class, () -> server.url("/missing").openConnection().getInputStream());
    }

    @Test
    void badRequestIsRetriedAtMostFiveTimes() throws Exception {
        server.on("/bad", x -> LocalServer.reply(x, 400, "still bad"));
        AtomicInteger n = new AtomicInteger();
        server.on("/once", x -> LocalServer.reply(x, n.incrementAndGet() == 1 ? 400 : 200, "attempt " + n));

        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/bad").openConnection();
        assertEquals("still bad", LocalServer.read(c));
        assertEquals(400, c.getResponseCode());
        // 6 requests are the first try plus five retries, after which the final 400 and its body
        // are returned without an exception.
        assertEquals(6, server.requests.size());

        // /once answers 400 on its first call and 200 on its second, so a single retry reaches
        // "attempt 2".
        assertEquals("attempt 2", LocalServer.read(server.url("/once").openConnection()));
    }

    @Test
    void fallbackAddressesAreTriedInTurn() throws Exception {
        server.on("/down", x -> LocalServer.reply(x, 503, "down"));
        server.on("/up", x -> LocalServer.reply(x, 200, "up"));
        int p = server.port();

        // The path carries a second absolute URL. The .invalid host cannot be resolved, so the
        // request is expected to go on to the address that follows.
        java.net.URLConnection c = new URL("http://no-such-host.invalid:1/http://127.0.0.1:" + p + "/up")
                .openConnection();
        assertEquals("up", LocalServer.read(c));

        // Here the first address answers 503, which must also move on to the next address.
        c = new URL("http://127.0.0.1:" + p + "/down/http://127.0.0.1:" + p + "/up").openConnection();
        assertEquals("up", LocalServer.read(c));
        assertEquals(4, server.requests.size());
        // The 503 request reaches the server as "/down/", keeping the slash that separated the two
        // addresses.
        assertEquals("/down/", server.requests.get(2).uri);
    }
}
