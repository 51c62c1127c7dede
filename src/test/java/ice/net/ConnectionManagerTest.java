package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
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
            System.gc();
            System.runFinalization();
            Thread.sleep(50);
        }
        ConnectionManager.setLimits(true);
        ConnectionManager.setConnectionLimit(1);
        InputStream first = server.url("/first").openConnection().getInputStream();
        CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> {
            try {
                return LocalServer.read(server.url("/second").openConnection());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertThrows(TimeoutException.class, () -> second.get(1500, TimeUnit.MILLISECONDS));
        assertEquals(1, server.requests.size());
        first.close();
        assertEquals("slot /second", second.get(5, TimeUnit.SECONDS));
    }
}
