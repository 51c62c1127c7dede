/*
 * Tests the static handler registry behind URLStreamHandlerFactory and its global connection
 * shutdown. The first test adds, replaces and removes a protocol name, then checks lookups through
 * both the static get and an instance's createURLStreamHandler, which shows that instances share
 * one registry. The second test opens a response from a local server whose handler holds a latch,
 * and checks that closeAllConnections makes the pending stream report end of data.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class URLStreamHandlerFactoryTest {

    @Test
    void handlersAreAddedRemovedAndLookedUp() {
        URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
        assertEquals(HttpURLStreamHandler.class, URLStreamHandlerFactory.get("http"));
        assertTrue(factory.createURLStreamHandler("http") instanceof HttpURLStreamHandler);
        assertNull(URLStreamHandlerFactory.get("mailto"));

        URLStreamHandlerFactory.addStreamHandler("plain", "ice.net.HttpURLStreamHandler");
        assertTrue(factory.createURLStreamHandler("plain") instanceof HttpURLStreamHandler);
        // Registering a class name that cannot be loaded leaves the earlier mapping for the
        // protocol in place, as the next assertion checks.
        URLStreamHandlerFactory.addStreamHandler("plain", "ice.net.NoSuchHandler");
        assertEquals(HttpURLStreamHandler.class, URLStreamHandlerFactory.get("plain"));
        URLStreamHandlerFactory.removeStreamHandler("plain");
        assertNull(factory.createURLStreamHandler("plain"));
        URLStreamHandlerFactory.addStreamHandler("plain", HttpURLStreamHandler.class);
        assertEquals(HttpURLStreamHandler.class, URLStreamHandlerFactory.get("plain"));
        // Removing the name again leaves the shared registry as other tests expect it.
        URLStreamHandlerFactory.removeStreamHandler("plain");
    }

    @Test
    void closeAllConnectionsEndsOpenResponses() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        try (LocalServer server = new LocalServer()) {
            server.on("/slow", LocalServer.slow(done));
            InputStream in = server.url("/slow").openConnection().getInputStream();
            assertEquals('s', in.read());
            // The latch was handed to the server's handler and is released only after the
            // end-of-stream check, so the handler is still waiting while closeAllConnections runs.
            URLStreamHandlerFactory.closeAllConnections();
            assertEquals(-1, in.read(new byte[100], 0, 100));
            done.countDown();
        }
    }
}
