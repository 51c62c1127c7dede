package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import ice.ssl.SSLSocket;
import ice.ssl.ServerCertificateList;
import ice.ssl.TlsPeer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpsURLConnectionTest {

    /**
     * Saved before the constructor replaces the list, so the teardown can put it back.
     */
    private final ServerCertificateList cas = SSLSocket.getTrustedCACertList();
    /**
     * Request lines seen by the proxy; they are added on the proxy thread and checked by the test
     * once the request is done.
     */
    private final List<String> connects = new ArrayList<>();
    private final HttpsServer server;

    HttpsURLConnectionTest() throws Exception {
        new LocalServer().close(); // installs the factory
        SSLContext context = TlsPeer.context("server", false);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setProtocols(new String[] {"TLSv1"});
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", x -> LocalServer.reply(x, 200, "secure " + x.getRequestURI()));
        server.start();
        SSLSocket.setProtocols(4);
        SSLSocket.setTrustedCACertList(TlsPeer.list(TlsPeer.ca()));
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Puts back SSL_2_0 | SSL_3_0 as the protocol set after each test.
        SSLSocket.setProtocols(SSLSocket.SSL_2_0 | SSLSocket.SSL_3_0);
        SSLSocket.setTrustedCACertList(cas);
        LocalServer.resetManagers();
    }

    private URL url(String path) throws IOException {
        return new URL("https://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    void httpsPageThroughTheFactory() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) url("/page").openConnection();
        assertTrue(c instanceof HttpsURLConnection);
        assertEquals("secure /page", LocalServer.read(c));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    void closeAllConnectionsEndsHttpsResponses() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        server.createContext("/slow", LocalServer.slow(done));
        InputStream in = url("/slow").openConnection().getInputStream();
        // The first byte of "start" shows that the response is open. The handler holds the
        // exchange until done is counted down.
        assertEquals('s', in.read());
        URLStreamHandlerFactory.closeAllConnections();
        // The read must return -1 at once, not wait for the rest of the 100-byte body. Afterwards
        // done releases the handler thread.
        assertEquals(-1, in.read(new byte[100], 0, 100));
        done.countDown();
    }

    /** A proxy that answers CONNECT and then relays bytes both ways. */
    private ServerSocket connectProxy() throws IOException {
        // Serves one client: it records the CONNECT line, skips the headers, opens a socket to the
        // host and port named there, and replies 200. It then relays bytes each way, client to
        // origin on a second thread and origin to client on this one.
        ServerSocket proxy = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            try (Socket client = proxy.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                String line = request.readLine();
                connects.add(line.trim());
                // Skips the remaining request headers up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                // The CONNECT target "host:port" is split into its two parts.
                String[] target = line.split(" ")[1].split(":");
                try (Socket origin = new Socket(target[0], Integer.parseInt(target[1]))) {
                    client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    new Thread(() -> {
                        try {
                            client.getInputStream().transferTo(origin.getOutputStream());
                        } catch (IOException e) {
                        }
                    }).start();
                    // Runs until the origin closes its side, after which both sockets are closed
                    // by try-with-resources.
                    origin.getInputStream().transferTo(client.getOutputStream());
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread does not keep the JVM running if a client never connects.
        accept.setDaemon(true);
        accept.start();
        return proxy;
    }

    @Test
    void httpsPageThroughProxyTunnel() throws Exception {
        try (ServerSocket proxy = connectProxy()) {
            ProxyManager pm = new ProxyManager();
            pm.setGlobalProxy(new Proxy("127.0.0.1", proxy.getLocalPort(), "https", true));
            pm.setProxyUse(true);
            HttpURLConnection.setProxyManager(pm);
            assertEquals("secure /tunnel", LocalServer.read(url("/tunnel").openConnection()));
            // Exactly one CONNECT must reach the proxy, naming the server's address and HTTP/1.0.
            assertEquals(List.of("CONNECT 127.0.0.1:" + server.getAddress().getPort() + " HTTP/1.0"), connects);
        }
        // This peer sends only the status line, without the blank line that ends the headers, and
        // closes at once because held is null. The request must fail with an IOException within 5
        // seconds rather than hang.
        try (ServerSocket closing = LocalServer.raw("HTTP/1.0 200 Connection established\r\n", null)) {
            ProxyManager pm = new ProxyManager();
            pm.setGlobalProxy(new Proxy("127.0.0.1", closing.getLocalPort(), "https", true));
            pm.setProxyUse(true);
            HttpURLConnection.setProxyManager(pm);
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> assertThrows(IOException.class, () -> url("/tunnel").openConnection().getInputStream()));
        }
    }
}
