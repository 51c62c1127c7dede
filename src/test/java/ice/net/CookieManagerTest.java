/*
 * Exercises the CookieManager installed on HttpURLConnection, using the local server's /set path
 * to hand out cookies and the Cookie header of the following request to see what is sent back. The
 * tests cover path and secure matching, hidden_addCookie with domain attributes, size and count
 * limits, veto listeners, and writing and reading the store. Each test instance installs a fresh
 * manager, and the teardown removes it because the setting is static.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CookieManagerTest {

    private final LocalServer server;
    private final CookieManager cookies = new CookieManager();

    CookieManagerTest() throws Exception {
        server = new LocalServer();
        server.on("/", x -> LocalServer.reply(x, 200, "ok"));
        server.on("/set", x -> {
            // Each comma-separated entry of the X-Set request header becomes its own Set-Cookie
            // header, so no cookie in these tests can contain a comma.
            for (String c : x.getRequestHeaders().getFirst("X-Set").split(","))
                x.getResponseHeaders().add("Set-Cookie", c);
            LocalServer.reply(x, 200, "set");
        });
        HttpURLConnection.setCookieManager(cookies);
    }

    @AfterEach
    void stop() {
        server.close();
        LocalServer.resetManagers();
    }

    private void serverSets(String cookieList) throws Exception {
        java.net.URLConnection c = server.url("/set").openConnection();
        c.setRequestProperty("X-Set", cookieList);
        LocalServer.read(c);
    }

    private String cookieSentTo(String path) throws Exception {
        LocalServer.read(server.url(path).openConnection());
        // Gives the Cookie header of the request just made, or null when no cookie was sent.
        return server.last().header("Cookie");
    }

    @Test
    void setCookieIsSentBackToMatchingPaths() throws Exception {
        serverSets("id=42; path=/app,lang=en");
        assertEquals(2, cookies.getAllCookies().length);
        // id is limited to /app, so "/" only gets lang.
        assertEquals("lang=en", cookieSentTo("/"));
        assertEquals("id=42; lang=en", cookieSentTo("/app/page"));
        // "/apple" starts with "/app" but must not receive id, so the path has to match on a
        // segment boundary.
        assertEquals("lang=en", cookieSentTo("/apple"));

        serverSets("id=43; path=/app");
        // A cookie with the same name and path replaces the old one, so the count stays at 2 and
        // the new value 43 is sent.
        assertEquals(2, cookies.getAllCookies().length);
        assertEquals("id=43; lang=en", cookieSentTo("/app"));
    }

    @Test
    void secureCookiesStayOffPlainHttpAndQueriesLeaveThePath() throws Exception {
        // The query holds a slash that must not count toward lang's default path: expecting lang
        // at "/" shows the path came from /set alone, while sid, marked secure, is held back over
        // plain http.
        java.net.URLConnection c = server.url("/set?next=/home").openConnection();
        c.setRequestProperty("X-Set", "sid=1; secure,lang=en");
        LocalServer.read(c);
        assertEquals("lang=en", cookieSentTo("/"));
    }

    @Test
    void hiddenAddCookieAppliesDomainRules() throws Exception {
        HttpURLConnection.hidden_addCookie(new URL("http://www.example.com/"), "far=1; domain=example.com");
        // The domain attribute does not match other.test, so the test expects the cookie to be
        // kept under the request's own host.
        HttpURLConnection.hidden_addCookie(new URL("http://other.test/"), "wrong=1; domain=example.com");
        HttpURLConnection.hidden_addCookie(server.url("/"), "near=2");
        assertEquals("example.com", cookies.getAllCookies()[0].getDomain());
        assertEquals("other.test", cookies.getAllCookies()[1].getDomain());
        assertEquals("near=2", cookieSentTo("/"));
    }

    @Test
    void sizeAndCountLimits() throws Exception {
        // "long=1234567890" is longer than 10 characters and is dropped, while "a=1" is kept.
        cookies.setMaxCookieSize(10);
        serverSets("a=1,long=1234567890");
        assertEquals(1, cookies.getAllCookies().length);

        cookies.setMaxCookieSize(1024);
        // With room for two cookies, adding b and c to a leaves only the two newest.
        cookies.setMaxNumberOfCookies(2);
        serverSets("b=2,c=3");
        assertEquals("b=2; c=3", cookieSentTo("/"));
    }

    @Test
    void listenerVetoKeepsCookieOut() throws Exception {
        // A listener that throws PropertyVetoException for a cookie, which arrives as the event's
        // new value, keeps that cookie out of the store.
        cookies.addVetoableChangeListener(e -> {
            Cookie c = (Cookie) e.getNewValue();
            if (c.getName().equals("tracker"))
                throw new PropertyVetoException("no trackers", e);
        });
        serverSets("tracker=1,session=2");
        assertEquals("session=2", cookieSentTo("/"));
    }

    @Test
    void writtenCookiesReadBackWithoutExpiredOnes() throws Exception {
        HttpURLConnection.hidden_addCookie(server.url("/"), "kept=1");
        // This cookie's expiry is already past, so it must not come back when the store is read.
        HttpURLConnection.hidden_addCookie(server.url("/"), "old=1; expires=Wednesday, 08-Jul-98 05:39:26 GMT");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        cookies.writeCookies(out);
        out.flush();
        // A store whose writes fail must make writeCookies throw rather than return quietly.
        assertThrows(java.io.IOException.class, () -> cookies.writeCookies(LocalServer.failingStore()));

        CookieManager restored = new CookieManager();
        restored.readCookies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1, restored.getAllCookies().length);
        assertEquals("kept", restored.getAllCookies()[0].getName());
        // The restored manager is installed to show that the cookies read back are the ones sent.
        HttpURLConnection.setCookieManager(restored);
        assertEquals("kept=1", cookieSentTo("/"));
    }
}
