package ice.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The HTTP peer of the tests: the JDK's HttpServer on 127.0.0.1, which records every request it
 * is sent. Loading it installs ice.net's URLStreamHandlerFactory, as the library's users do.
 */
class LocalServer implements AutoCloseable {

    static {
        // The factory may be set only once per JVM. The static block runs once, and every test
        // class shares it.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
    }

    /** One request as the server saw it. */
    static class Request {
        String method;
        String uri;
        com.sun.net.httpserver.Headers headers;
        byte[] body;

        String header(String name) {
            return headers.getFirst(name);
        }
    }

    /**
     * Synchronized because handlers run on pool threads while tests read from their own thread.
     */
    final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 takes any free port; port() reports the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a handler that blocks does not stop other requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves path with handler, after recording the request. */
    LocalServer on(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            // The body is read before the handler runs, so the record holds it whatever the
            // handler does.
            r.body = exchange.getRequestBody().readAllBytes();
            requests.add(r);
            handler.handle(exchange);
        });
        return this;
    }

    int port() {
        return server.getAddress().getPort();
    }

    URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + port() + path);
    }

    Request last() {
        // Throws when nothing has been recorded yet.
        return requests.get(requests.size() - 1);
    }

    /** Answers with code, body and header name/value pairs. */
    static void reply(HttpExchange exchange, int code, String body, String... headers) throws IOException {
        // Headers come as name, value pairs. An odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2)
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        byte[] bytes = body.getBytes();
        // HttpServer reads 0 as chunked and -1 as no body, so an empty body must map to -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Sends "start" of a 100-byte body, then waits for done before it ends the exchange. */
    static HttpHandler slow(CountDownLatch done) {
        return x -> {
            // 100 bytes are declared but only 5 are sent, so the client stays mid-body until the
            // exchange closes.
            x.sendResponseHeaders(200, 100);
            x.getResponseBody().write("start".getBytes());
            x.getResponseBody().flush();
            try {
                // Waits at most 5 s, so a test that never counts down does not hold the thread
                // forever.
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            x.close();
        };
    }

    static String read(java.net.URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        String text = new String(in.readAllBytes());
        in.close();
        return text;
    }

    /**
     * A peer for one connection on 127.0.0.1 that reads the request, writes reply as it stands and
     * closes once held is counted down, or at once when held is null.
     */
    static ServerSocket raw(String reply, CountDownLatch held) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket s = server.accept()) {
                // One read of up to 4096 bytes is taken as the whole request.
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write(reply.getBytes());
                if (held != null)
                    held.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** A store whose every write fails, as a full disk does. */
    static java.io.ObjectOutput failingStore() throws IOException {
        // The protected no-argument constructor routes writeObject to writeObjectOverride, so
        // every object write throws.
        return new java.io.ObjectOutputStream() {
            @Override
            protected void writeObjectOverride(Object object) throws IOException {
                throw new IOException("disk full");
            }
        };
    }

    /** Drops every manager a test may have installed. */
    static void resetManagers() {
        HttpURLConnection.setCookieManager(null);
        HttpURLConnection.setAuthenticationManager(null);
        HttpURLConnection.setCacheManager(null);
        HttpURLConnection.setProxyManager(null);
    }

    public void close() {
        server.stop(0);
    }
}
