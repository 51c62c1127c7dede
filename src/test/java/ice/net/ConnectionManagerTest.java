/*
 * Checks that ConnectionManager's limit on open connections makes a second HTTP request wait until
 * the first response stream is closed. The limit and the on/off switch are static, so the teardown
 * turns limits off and puts the limit back to 4 after every test.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectionManagerTest {

    private final LocalServer server;

    ConnectionManagerTest() throws Exception {
        server = new LocalServer();
        server.on("/", x -> LocalServer.reply(x, 200, "slot " + x.getRequestURI()));
    }

    @AfterEach
    void stop() {
        ConnectionManager.setLimits(false);
        ConnectionManager.setConnectionLimit(4);
        server.close();
    }

    @Test
    void requestWaitsForAFreeSlot() throws Exception {
        // connections left over from other tests must not release slots while limits are on
        for (int i = 0; i < 3; i++) {
            // Three rounds of collection, finalization and a short pause run before counting
            // starts, because slots are only counted once setLimits(true) runs below.
            System.gc();
            System.runFinalization();
            Thread.sleep(50);
        }
        ConnectionManager.setLimits(true);
        // slots taken and given back on many threads at once must all be counted
        ConnectionManager.setConnectionLimit(1_000_000);
        // 8 threads each take and give back a slot 100000 times, 800,000 pairs in all; at a limit
        // of 1,000,000 none of them blocks, and the count must come back to zero so that a limit
        // of 1 later admits exactly one connection.
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 100000; j++) {
                    ConnectionManager.waitForSlot();
                    ConnectionManager.releaseSlot();
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads)
            thread.join();
        ConnectionManager.setConnectionLimit(1);
        // The stream is left open so that its slot stays taken; the timeout fails the test if even
        // this first request blocks.
        InputStream first = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> server.url("/first").openConnection().getInputStream());
        CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> {
            try {
                return LocalServer.read(server.url("/second").openConnection());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // After 1.5 seconds the second request must still be waiting, and the server must have
        // seen only /first.
        assertThrows(TimeoutException.class, () -> second.get(1500, TimeUnit.MILLISECONDS));
        assertEquals(1, server.requests.size());
        // Closing the first stream gives its slot back, which lets the waiting request go on.
        first.close();
        assertEquals("slot /second", second.get(5, TimeUnit.SECONDS));
    }
}
