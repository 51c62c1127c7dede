/*
 * Tests ProxyManager's choice of proxy and HttpURLConnection's use of it, with a LocalServer
 * acting as an HTTP proxy. That server echoes the request URI it got, asks for Basic proxy
 * credentials on paths starting with /guarded, and redirects paths ending in /away to its own
 * address. The rule tests only call whatProxy, which needs no network. The teardown clears the
 * managers and the http.proxy system properties that one test sets.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxyManagerTest {

    private final LocalServer proxy;

    ProxyManagerTest() throws Exception {
        proxy = new LocalServer();
        proxy.on("/", x -> {
            String credentials = x.getRequestHeaders().getFirst("Proxy-Authorization");
            // Credentials must equal Basic with the Base64 of "bob:pw"; anything else on a guarded
            // path gets 407 with a Proxy-Authenticate challenge.
            if (x.getRequestURI().getPath().startsWith("/guarded") && !("Basic "
                    + java.util.Base64.getEncoder().encodeToString("bob:pw".getBytes())).equals(credentials))
                LocalServer.reply(x, 407, "", "Proxy-Authenticate", "Basic realm=\"proxy realm\"");
            else if (x.getRequestURI().getPath().endsWith("/away"))
                LocalServer.reply(x, 302, "", "Location", "http://127.0.0.1:" + proxy.port() + "/direct");
            else
                LocalServer.reply(x, 200, "via proxy " + x.getRequestURI());
        });
    }

    @AfterEach
    void stop() {
        proxy.close();
        LocalServer.resetManagers();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private ProxyManager throughProxy() {
        ProxyManager pm = new ProxyManager();
        pm.setGlobalProxy(new Proxy("127.0.0.1", proxy.port()));
        pm.setProxyUse(true);
        HttpURLConnection.setProxyManager(pm);
        return pm;
    }

    @Test
    void requestThroughProxyCarriesAbsoluteUrl() throws Exception {
        throughProxy();
        java.net.URLConnection c = new URL("http://origin.test/page").openConnection();
        // usingProxy is already true before any request. The proxy receives the absolute URL as
        // its request URI, while Host names the origin.
        assertTrue(((HttpURLConnection) c).usingProxy());
        assertEquals("via proxy http://origin.test/page", LocalServer.read(c));
        assertEquals("origin.test", proxy.last().header("Host"));
    }

    @Test
    void proxyAuthenticationRequiredAsksListener() throws Exception {
        ProxyManager pm = throughProxy();
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(e -> {
            assertTrue(e.getAuthentication().isProxyAuth());
            e.getAuthentication().setUserName("bob");
            e.getAuthentication().setPassword("pw");
        });
        HttpURLConnection.setAuthenticationManager(am);
        assertEquals("via proxy http://origin.test/guarded",
                LocalServer.read(new URL("http://origin.test/guarded").openConnection()));
        // The first request goes without Proxy-Authorization and gets 407, and the second carries
        // the listener's credentials. The credentials must never go into Authorization.
        assertEquals(2, proxy.requests.size());
        assertNull(proxy.requests.get(0).header("Proxy-Authorization"));
        assertNull(proxy.requests.get(1).header("Authorization"));

        // A POST on the guarded path must also succeed, which means its body is sent again after
        // the 407.
        java.net.URLConnection post = new URL("http://origin.test/guarded").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("a=1".getBytes());
        assertEquals("via proxy http://origin.test/guarded", LocalServer.read(post));

        pm.setNoProxy("127.0.0.1");
        assertEquals("via proxy /direct", LocalServer.read(new URL("http://origin.test/guarded/away").openConnection()));
        assertNull(proxy.last().header("Proxy-Authorization"));
    }

    @Test
    void domainGlobalAndNoProxyRules() throws Exception {
        ProxyManager pm = new ProxyManager();
        Proxy global = new Proxy("global.test", 8080);
        Proxy special = new Proxy("special.test", 3128);
        pm.setGlobalProxy(global);
        // The domain is given with a capital letter, yet the lookup of "inside.test" below must
        // find it.
        pm.setProxyDomain("Inside.test", special);
        pm.setNoProxy("direct.test");
        // Rules are ignored until proxy use is turned on.
        assertNull(pm.whatProxy("anywhere.test"));
        pm.setProxyUse(true);
        assertSame(global, pm.whatProxy("anywhere.test"));
        assertSame(special, pm.whatProxy("inside.test"));
        // A domain entry matches only its exact host, so a subdomain falls back to the global
        // proxy.
        assertSame(global, pm.whatProxy("sub.inside.test"));
        // No-proxy hosts also match regardless of case.
        assertNull(pm.whatProxy("DIRECT.test"));
        // The test expects no proxy for https from these entries.
        assertNull(pm.whatProxy("anywhere.test", "https"));

        pm.removeProxy("inside.test");
        assertSame(global, pm.whatProxy("inside.test"));
        // Removing the domain entry falls back to the global proxy. Removing that same global
        // object leaves no proxy at all.
        pm.removeGlobalProxy(global);
        assertNull(pm.whatProxy("anywhere.test"));
    }

    @Test
    void systemPropertiesSetGlobalAndNoProxyHosts() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
        // nonProxyHosts is a list separated by "|". The constructor must read all three properties
        // and turn proxy use on.
        System.setProperty("http.nonProxyHosts", "127.0.0.2|direct.test");
        ProxyManager pm = new ProxyManager();
        assertTrue(pm.getProxyUse());
        assertNull(pm.whatProxy("direct.test"));
        HttpURLConnection.setProxyManager(pm);
        assertEquals("via proxy http://origin.test/x", LocalServer.read(new URL("http://origin.test/x").openConnection()));
    }

    @Test
    void writtenProxiesReadBack() throws Exception {
        ProxyManager pm = new ProxyManager();
        pm.setGlobalProxy(new Proxy("global.test", 8080));
        pm.setProxyDomain("inside.test", new Proxy("special.test", 3128));
        pm.setNoProxy("direct.test");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        pm.writeProxies(out);
        out.flush();
        // A store whose writes fail must make writeProxies throw.
        assertThrows(java.io.IOException.class, () -> pm.writeProxies(LocalServer.failingStore()));

        ProxyManager restored = new ProxyManager();
        restored.readProxies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Proxy use is switched on again here, so the test does not depend on the flag coming back
        // from the stream.
        restored.setProxyUse(true);
        assertEquals("special.test", restored.whatProxy("inside.test").getHost());
        // A host with no rule falls back to the global proxy's port, 8080.
        assertEquals(8080, restored.whatProxy("other.test").getPort());
        assertNull(restored.whatProxy("direct.test"));
    }
}
