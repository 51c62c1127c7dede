/*
 * Checks caching in ice.net against a local server whose paths send chosen expiry, validator and
 * Cache-Control headers, using the count of server.requests to tell a cache hit from a network
 * fetch. The constructor registers a MemoryCache with a CacheManager, turns caching on and
 * installs the manager for HttpURLConnection. Tests that add a FileCache in a temporary directory
 * check cache order, eviction into the next cache, promotion on a hit, persistence across
 * FileCache instances and clearing. Managers are static, so stop resets them and closes the server
 * after each test.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CacheManagerTest {

    private final LocalServer server;
    private final CacheManager manager = new CacheManager();
    private final MemoryCache memory = new MemoryCache();

    CacheManagerTest() throws Exception {
        server = new LocalServer();
        // Expires one hour ahead makes the response fresh, and the body echoes the request URI so
        // the test can see which URL was answered.
        server.on("/fresh", x -> LocalServer.reply(x, 200, "fresh " + x.getRequestURI(),
                "Expires", httpDate(3600_000)));
        server.on("/stale", x -> {
            // With no Expires a stored copy must be revalidated: a matching If-None-Match or an
            // If-Modified-Since equal to the sent Last-Modified gets 304, and paths ending in
            // "tagged" also carry an ETag.
            if ("\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match")))
                LocalServer.reply(x, 304, "", "ETag", "\"v1\"");
            else if (httpDate(-10_000).equals(x.getRequestHeaders().getFirst("If-Modified-Since")))
                LocalServer.reply(x, 304, "", "Last-Modified", httpDate(-10_000));
            else if (x.getRequestURI().getPath().endsWith("tagged"))
                LocalServer.reply(x, 200, "stored body", "ETag", "\"v1\"", "Last-Modified", httpDate(-10_000));
            else
                LocalServer.reply(x, 200, "stored body", "Last-Modified", httpDate(-10_000));
        });
        // Expires one hour ahead but an Age of 7200 seconds, two hours, so the response is already
        // stale when it arrives.
        server.on("/aged", x -> LocalServer.reply(x, 200, "aged", "Expires", httpDate(3600_000), "Age", "7200"));
        server.on("/expired", x -> LocalServer.reply(x, 200, "old", "Expires", httpDate(-3600_000)));
        server.on("/control", x -> LocalServer.reply(x, 200, "controlled",
                "Cache-Control", x.getRequestURI().getPath().substring(9)));
        server.on("/auth", x -> LocalServer.reply(x, 401, "who are you"));
        manager.addCache(memory);
        manager.useCache(true);
        HttpURLConnection.setCacheManager(manager);
    }

    @AfterEach
    void stop() {
        server.close();
        LocalServer.resetManagers();
    }

    /** An HTTP date offset ms from now, in whole seconds. */
    private static String httpDate(long offset) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Truncating to whole seconds matches the second resolution of HTTP dates, so two calls in
        // the same second give equal strings; for example httpDate(-10_000) sent as Last-Modified
        // later equals the If-Modified-Since the client echoes.
        return f.format(new Date(System.currentTimeMillis() / 1000 * 1000 + offset));
    }

    private String fetch(String path) throws Exception {
        java.net.URLConnection c = server.url(path).openConnection();
        return LocalServer.read(c);
    }

    @Test
    void freshResponseIsServedWithoutRequest() throws Exception {
        assertEquals("fresh /fresh", fetch("/fresh"));
        assertTrue(memory.has(server.url("/fresh").toString()));
        // The fragment is not part of the cache key, and a hit still reports status 200 while the
        // server saw just one request.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/fresh#part").openConnection();
        assertEquals("fresh /fresh", LocalServer.read(c));
        assertEquals(200, c.getResponseCode());
        assertEquals(1, server.requests.size());
    }

    @Test
    void staleResponseIsRevalidated() throws Exception {
        assertEquals("stored body", fetch("/stale/tagged"));
        assertEquals("stored body", fetch("/stale/tagged"));
        // The second fetch of each stale path is a revalidation, so it reaches the server: two
        // paths fetched twice give four requests.
        assertEquals("\"v1\"", server.last().header("If-None-Match"));

        assertEquals("stored body", fetch("/stale/dated"));
        assertEquals("stored body", fetch("/stale/dated"));
        assertEquals(httpDate(-10_000), server.last().header("If-Modified-Since"));
        assertEquals(4, server.requests.size());

        // Both /aged fetches reach the server, which takes the count to six.
        fetch("/aged");
        fetch("/aged");
        assertEquals(6, server.requests.size());
    }

    @Test
    void responseWithoutDateIsStored() throws Exception {
        // The raw server answers with HTTP/1.0 and no Date header, and the response must still be
        // stored.
        try (ServerSocket raw = LocalServer.raw("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello", null)) {
            URL url = new URL("http://127.0.0.1:" + raw.getLocalPort() + "/undated");
            assertEquals("hello", LocalServer.read(url.openConnection()));
            assertTrue(memory.has(url.toString()));
        }
    }

    @Test
    void uncacheableResponsesAreNotStored() throws Exception {
        // A query string, each Cache-Control value, a 401 answer and a request with a body each
        // leave the memory cache empty.
        fetch("/fresh?q=1");
        for (String value : new String[] {"no-cache", "no-store", "private", "must-revalidate"})
            fetch("/control/" + value);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) server.url("/auth").openConnection();
        LocalServer.read(c);
        assertEquals(401, c.getResponseCode());
        c = (java.net.HttpURLConnection) server.url("/fresh").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(1);
        LocalServer.read(c);
        assertEquals(0, memory.getCurrentSize());
    }

    @Test
    void evictedEntriesMoveToTheNextCacheAndHitsMoveUp() throws Exception {
        File dir = Files.createTempDirectory("filecache").toFile();
        FileCache files = new FileCache(dir.getPath());
        manager.addCache(files);
        // A cache added second gets priority 1 while the memory cache keeps slot 0.
        assertEquals(1, manager.getPriority(files));
        assertSame(memory, manager.getCache(0));

        fetch("/fresh/a");
        // Capping memory one byte above its current size leaves no room for /fresh/b, so /fresh/a
        // is evicted into the file cache and written as its first file.
        memory.setMaxSize(memory.getCurrentSize() + 1);
        fetch("/fresh/b");
        String a = server.url("/fresh/a").toString();
        assertFalse(memory.has(a));
        assertTrue(files.has(a));
        assertTrue(new File(dir, "CacheFile0.ice").exists());

        memory.setMaxSize(1000000);
        // A file-cache hit is served with no request and moved back up to memory, leaving the file
        // cache.
        assertEquals("fresh /fresh/a", fetch("/fresh/a"));
        assertTrue(memory.has(a));
        assertFalse(files.has(a));
        assertEquals(2, server.requests.size());

        // Shrinking memory below its content pushes /fresh/b down; clearAllCaches then empties
        // both caches and deletes the cache files, so the next fetch is the third request.
        memory.setMaxSize(memory.getCurrentSize() - 1);
        assertTrue(files.has(server.url("/fresh/b").toString()));
        manager.clearAllCaches();
        assertEquals(0, memory.getCurrentSize());
        assertFalse(files.has(server.url("/fresh/b").toString()));
        assertEquals(0, dir.listFiles((d, name) -> name.startsWith("CacheFile")).length);
        assertEquals("fresh /fresh/b", fetch("/fresh/b"));
        assertEquals(3, server.requests.size());
    }

    @Test
    void fileCacheServesFreshResponses() throws Exception {
        File dir = Files.createTempDirectory("filecache").toFile();
        // With the memory cache removed the FileCache is the only cache.
        manager.removeCache(memory.getName());
        FileCache files = new FileCache(dir.getPath());
        manager.addCache(files);
        assertEquals("fresh /fresh", fetch("/fresh"));
        assertEquals("fresh /fresh", fetch("/fresh"));
        assertEquals(1, server.requests.size());
        assertTrue(files.getCurrentSize() > 0);
    }

    @Test
    void fileCacheEntriesOutliveTheirCache() throws Exception {
        // The directory does not exist yet, and the entry file must appear there after the first
        // fetch.
        File dir = new File(Files.createTempDirectory("filecache").toFile(), "missing");
        manager.removeCache(memory.getName());
        FileCache files = new FileCache(dir.getPath());
        manager.addCache(files);
        fetch("/fresh/a");
        assertTrue(new File(dir, "CacheFile0.ice").exists());
        // saveDictionary lets a new FileCache on the same directory start at the same size and
        // serve /fresh/a from disk, so only /fresh/b adds a request.
        files.saveDictionary();

        manager.removeCache(files.getName());
        FileCache again = new FileCache(dir.getPath());
        manager.addCache(again);
        assertEquals(files.getCurrentSize(), again.getCurrentSize());
        fetch("/fresh/b");
        assertEquals("fresh /fresh/a", fetch("/fresh/a"));
        assertEquals(2, server.requests.size());
        // Shrinking to one byte must finish within five seconds and evict every entry.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> again.setMaxSize(1));
        assertEquals(0, again.getCurrentSize());
        // a FileCache clears its files when it is finalized, so the first one stays reachable
        java.lang.ref.Reference.reachabilityFence(files);
    }

    @Test
    void clearExpiredRemovesOnlyExpiredEntries() throws Exception {
        // /expired carries an Expires an hour in the past yet is still stored; clearAllExpired
        // must drop it and keep /fresh.
        fetch("/expired");
        fetch("/fresh");
        assertTrue(memory.has(server.url("/expired").toString()));
        manager.clearAllExpired();
        assertFalse(memory.has(server.url("/expired").toString()));
        assertTrue(memory.has(server.url("/fresh").toString()));
        long now = System.currentTimeMillis();
        // A direct call with these values must report the entry as expired.
        assertTrue(manager.isExpired(-1, now - 10_000, now - 20_000, 5_000));
    }
}
