/*
 * Runs the SSLSocket client against TLS peers and hand-built servers on the loopback address to
 * check the handshake, record traffic, suite choice, session resumption, renegotiation and chain
 * checks. The protocol set, suite list and CA list are static. The fields capture the suites and
 * CA list at construction, and restore writes them back along with the default protocols. Most
 * tests use echoPeer, which appends two entries to the shared seen list per connection; talk waits
 * for the second entry before returning, so tests can index seen by connection. Other tests speak
 * raw records or relay through a middle socket to control what each side sees and when.
 */
package ice.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SSLSocketTest {

    private final int[] suites = SSLSocket.getCipherSuiteList();
    private final ServerCertificateList cas = SSLSocket.getTrustedCACertList();
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void trustTestCA() throws Exception {
        SSLSocket.setTrustedCACertList(TlsPeer.list(TlsPeer.ca()));
    }

    @AfterEach
    void restore() {
        SSLSocket.setProtocols(SSLSocket.SSL_2_0 | SSLSocket.SSL_3_0);
        SSLSocket.setCipherSuiteList(suites);
        SSLSocket.setTrustedCACertList(cas);
    }

    /** Reads hello, answers world, then records what the peer reads next: -1 after close_notify. */
    private TlsPeer echoPeer() throws Exception {
        // The session id in hex ends each first entry, so resumption can be checked by comparing
        // the tails of two entries.
        return new TlsPeer("server", false, s -> {
            InputStream in = s.getInputStream();
            seen.add(new String(in.readNBytes(5)) + " " + s.getSession().getCipherSuite() + " "
                    + HexFormat.of().formatHex(s.getSession().getId()));
            s.getOutputStream().write("world".getBytes());
            seen.add("then " + in.read());
        });
    }

    private String talk(TlsPeer peer) throws Exception {
        // Each call opens a new connection and closes it, which sends close_notify; the peer's
        // later read then logs -1.
        SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
        socket.getOutputStream().write("hello".getBytes());
        byte[] answer = new byte[5];
        assertEquals(5, socket.getInputStream().read(answer, 0, 5));
        socket.close();
        // An odd size means the peer has logged hello but not yet its read after close. Wait up to
        // about two seconds so that entries stay in pairs.
        for (int i = 0; i < 100 && seen.size() % 2 == 1; i++)
            Thread.sleep(20);
        return new String(answer);
    }

    @Test
    void handshakeCarriesDataBothWaysAndCloseNotifies() throws Exception {
        try (TlsPeer peer = echoPeer()) {
            // Both protocol sets talk to the same peer, so seen ends with two pairs, and entries 1
            // and 3 show end of stream after each close.
            for (int protocols : new int[] {7, 4}) {
                SSLSocket.setProtocols(protocols);
                assertEquals("world", talk(peer));
            }
            assertTrue(seen.get(0).startsWith("hello "), seen.toString());
            assertEquals("then -1", seen.get(1));
            assertEquals("then -1", seen.get(3));
            assertEquals(List.of(), peer.failures);
        }
    }

    @Test
    void singleByteWritesGoInRecords() throws Exception {
        SSLSocket.setProtocols(4);
        try (TlsPeer peer = echoPeer()) {
            SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
            // The timeout keeps a lost record from hanging the test.
            socket.setSoTimeout(5000);
            // A one-byte write followed by a four-byte write; the peer's readNBytes(5) only
            // completes if both reach it.
            socket.getOutputStream().write('h');
            socket.getOutputStream().write("ello".getBytes());
            assertEquals(5, socket.getInputStream().read(new byte[5], 0, 5));
            socket.close();
            assertTrue(seen.get(0).startsWith("hello "), seen.toString());
        }
    }

    @Test
    void readReturnsWhatHasArrived() throws Exception {
        SSLSocket.setProtocols(4);
        try (TlsPeer peer = echoPeer()) {
            SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("hello".getBytes());
            byte[] b = new byte[1024];
            // Asks for up to 1024 bytes but returns the five that have arrived instead of blocking
            // for more.
            assertEquals(5, socket.getInputStream().read(b, 0, b.length));
            assertEquals("world", new String(b, 0, 5));
            socket.close();
        }
    }

    @Test
    void closeNotifyIsAWarning() throws Exception {
        SSLSocket.setProtocols(4);
        SSLSocket.setCipherSuiteList(new int[] {1}); // NULL_MD5: the alert shows on the wire
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        try (TlsPeer peer = echoPeer()) {
            // FilterOutputStream sends array writes through write(int) one byte at a time, so
            // every byte SSLSocket sends is also copied into sent.
            Socket plain = new Socket("127.0.0.1", peer.port()) {
                public OutputStream getOutputStream() throws IOException {
                    return new FilterOutputStream(super.getOutputStream()) {
                        public void write(int b) throws IOException {
                            sent.write(b);
                            super.write(b);
                        }
                    };
                }
            };
            // Layers TLS over a socket that is already connected.
            SSLSocket socket = new SSLSocket(plain, "127.0.0.1");
            socket.getOutputStream().write("hello".getBytes());
            socket.getInputStream().read(new byte[5], 0, 5);
            socket.close();
        }
        // The last record is 23 bytes: a 5-byte header, 2 alert bytes and a 16-byte MD5 MAC. The
        // range b.length - 23 to b.length - 16 picks the header and both alert bytes, and its
        // length field 0x0012 is the 2 + 16 = 18-byte body.
        byte[] b = sent.toByteArray();
        // the last record: alert, TLS 1.0, 2 bytes and the MD5 MAC; warning (1), close_notify (0)
        assertEquals("15030100120100", HexFormat.of().formatHex(b, b.length - 23, b.length - 16));
    }

    @Test
    void eachSuiteThePeerTakes() throws Exception {
        Map<Integer, String> names = Map.of(1, "SSL_RSA_WITH_NULL_MD5", 2, "SSL_RSA_WITH_NULL_SHA",
                3, "SSL_RSA_EXPORT_WITH_RC4_40_MD5", 4, "SSL_RSA_WITH_RC4_128_MD5", 5, "SSL_RSA_WITH_RC4_128_SHA",
                8, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 9, "SSL_RSA_WITH_DES_CBC_SHA", 10, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        SSLSocket.setProtocols(4);
        try (TlsPeer peer = echoPeer()) {
            // Only suites that are both supported and named in the map are tried, each on its own,
            // so the suite the peer reports must be that one.
            for (int suite : SSLSocket.getSupportedCipherSuiteList()) {
                if (!names.containsKey(suite))
                    continue;
                seen.clear();
                SSLSocket.setCipherSuiteList(new int[] {suite});
                assertEquals("world", talk(peer), names.get(suite));
                assertTrue(seen.get(0).startsWith("hello " + names.get(suite)), seen.toString());
            }
        }
        // A list containing 7 is refused, and the list set last, {10}, stays in force.
        assertThrows(IllegalArgumentException.class, () -> SSLSocket.setCipherSuiteList(new int[] {10, 7}));
        assertArrayEquals(new int[] {10}, SSLSocket.getCipherSuiteList());
    }

    @Test
    void secondConnectionResumesTheSession() throws Exception {
        SSLSocket.setProtocols(4);
        try (TlsPeer peer = echoPeer()) {
            talk(peer);
            talk(peer);
        }
        // Cutting from the last space keeps the hex session id; the second connection's first
        // entry, seen.get(2), must end with the same id.
        String first = seen.get(0).substring(seen.get(0).lastIndexOf(' '));
        assertTrue(seen.get(2).endsWith(first), seen.toString());
    }

    @Test
    void dataGoesOnAfterHelloRequest() throws Exception {
        SSLSocket.setProtocols(4);
        // The peer sends "one", then starts a renegotiation and reads on another thread while it
        // runs. It writes "two" only once the handshake-completed listener fires.
        try (TlsPeer peer = new TlsPeer("server", false, s -> {
            s.getOutputStream().write("one".getBytes());
            CountDownLatch renegotiated = new CountDownLatch(1);
            s.addHandshakeCompletedListener(e -> renegotiated.countDown());
            s.startHandshake();
            Thread reader = new Thread(() -> {
                try {
                    seen.add(new String(s.getInputStream().readNBytes(5)));
                } catch (IOException e) {
                    seen.add(e.toString());
                }
            });
            reader.start();
            renegotiated.await();
            s.getOutputStream().write("two".getBytes());
            reader.join();
        })) {
            SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
            InputStream in = socket.getInputStream();
            byte[] b = new byte[3];
            // The client must carry out the peer's renegotiation inside its reads and still hand
            // back "one" and then "two" whole.
            assertEquals(3, in.read(b, 0, 3));
            assertEquals("one", new String(b));
            assertEquals(3, in.read(b, 0, 3));
            assertEquals("two", new String(b));
            socket.getOutputStream().write("after".getBytes());
            // Give the peer's reader up to about two seconds to log what it got before closing.
            for (int i = 0; i < 100 && seen.isEmpty(); i++)
                Thread.sleep(20);
            socket.close();
            assertEquals(List.of("after"), seen);
        }
    }

    @Test
    void handshakeMessageOutOfTurnIsRefused() throws Exception {
        SSLSocket.setProtocols(4);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] header = new byte[5];
                    in.readFully(header);
                    // Reads the client's first record; header bytes 3 and 4 hold the big-endian
                    // body length.
                    in.readFully(new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)]);
                    // ServerHello (TLS 1.0, suite 10), then ServerHelloDone with no Certificate between
                    ByteArrayOutputStream hello = new ByteArrayOutputStream();
                    // Record type 0x16 with version 3.1 and a 46-byte body: the 42-byte
                    // ServerHello (4-byte header plus 38) and the 4-byte ServerHelloDone. Then
                    // message type 2 with length 38 and version 3.1.
                    hello.write(new byte[] {0x16, 3, 1, 0, 46, 2, 0, 0, 38, 3, 1});
                    hello.write(new byte[32]);
                    // Session id length 0, suite 10 as two bytes and compression 0 close the
                    // 38-byte body (2 + 32 + 1 + 2 + 1); then type 14 with length 0.
                    hello.write(new byte[] {0, 0, 10, 0, 14, 0, 0, 0});
                    s.getOutputStream().write(hello.toByteArray());
                    in.readFully(header);
                    // Captures the next record's header and its first two body bytes, which should
                    // be the client's alert.
                    seen.add(HexFormat.of().formatHex(header) + HexFormat.of().formatHex(in.readNBytes(2)));
                } catch (IOException e) {
                    seen.add(e.toString());
                }
            });
            peer.start();
            IOException refused = assertThrows(IOException.class,
                    () -> new SSLSocket(InetAddress.getByName("127.0.0.1"), server.getLocalPort()).getOutputStream());
            // Type 14 is the ServerHelloDone that arrived where a Certificate was due.
            assertEquals("Unexpected handshake message received from the server: 14", refused.getMessage());
            // The bounded join keeps a peer stuck in a read from hanging the test.
            peer.join(5000);
            // a fatal unexpected_message alert
            assertEquals(List.of("1503010002020a"), seen);
        }
    }

    /** Copies from one socket to the other, calling step before each piece it passes on. */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Daemon thread, so leftover relays do not keep the JVM alive. It stops quietly at end of
     * stream or on any error, and step may block to hold data back.
     */
    private static Thread relay(Socket from, Socket to, Step step) {
        Thread thread = new Thread(() -> {
            byte[] b = new byte[16384];
            try {
                // The n > 0 test ends the loop on -1 and on a zero-length read alike.
                for (int n; (n = from.getInputStream().read(b)) > 0;) {
                    step.run();
                    to.getOutputStream().write(b, 0, n);
                }
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void dataWrittenDuringARenegotiationIsSentAfterIt() throws Exception {
        SSLSocket.setProtocols(4);
        // armed marks the first reply as read, clientHello fires on the client's first bytes after
        // that, and release lets the peer's answer to them through.
        CountDownLatch armed = new CountDownLatch(1), clientHello = new CountDownLatch(1), release = new CountDownLatch(1);
        try (TlsPeer peer = new TlsPeer("server", false, s -> {
                 s.getOutputStream().write("one".getBytes());
                 s.startHandshake();
                 seen.add(new String(s.getInputStream().readNBytes(5)));
             });
             ServerSocket middle = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket toPeer = new Socket("127.0.0.1", peer.port());
             Socket client = new Socket("127.0.0.1", middle.getLocalPort());
             Socket fromClient = middle.accept()) {
            // once armed, the client's next bytes are its hello; the peer's answer waits for release
            relay(fromClient, toPeer, () -> {
                if (armed.getCount() == 0)
                    clientHello.countDown();
            });
            relay(toPeer, fromClient, () -> {
                if (clientHello.getCount() == 0)
                    release.await(5, TimeUnit.SECONDS);
            });
            SSLSocket socket = new SSLSocket(client, "127.0.0.1");
            InputStream in = socket.getInputStream();
            assertEquals(3, in.read(new byte[3], 0, 3));
            armed.countDown();
            // A background read lets the client take in the peer's hello request and send its
            // hello; the read's result is not checked.
            Thread reader = new Thread(() -> {
                try {
                    in.read(new byte[3], 0, 3);
                } catch (IOException e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            assertTrue(clientHello.await(5, TimeUnit.SECONDS));
            // This write happens while the peer's answer to the client hello is held back; release
            // then lets the handshake finish, and the peer must read "hello" intact.
            socket.getOutputStream().write("hello".getBytes());
            release.countDown();
            for (int i = 0; i < 100 && seen.isEmpty(); i++)
                Thread.sleep(20);
            assertEquals(List.of("hello"), seen);
            socket.close();
        }
    }

    @Test
    void serverCertificateMustChainToTrustedCA() throws Exception {
        SSLSocket.setProtocols(4);
        try (TlsPeer peer = echoPeer()) {
            // Clearing the CA list makes the same peer's chain fail with its issuer named in the
            // message; reinstalling the test CA lets the next talk succeed.
            SSLSocket.setTrustedCACertList(null);
            IOException refused = assertThrows(IOException.class, () -> talk(peer));
            assertTrue(refused.getMessage().startsWith("The issuer is not a trusted certification authority: "),
                    refused.getMessage());
            assertTrue(refused.getMessage().contains("CN=Test CA"), refused.getMessage());
            SSLSocket.setTrustedCACertList(TlsPeer.list(TlsPeer.ca()));
            assertEquals("world", talk(peer));
        }
    }

    @Test
    void testKeysPrintsTheTls10KeyBlock() {
        // TestKeys.main prints to System.out, so its output is captured, and the original stream
        // is put back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            TestKeys.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // Takes the text between the 11-character "keyBlock : " label and the next field name;
        // whitespace is stripped before comparing.
        String keyBlock = text.substring(text.indexOf("keyBlock : ") + 11, text.indexOf(" clientWriteMACSecret"));
        // computed apart from this code, by Python's hmac module from the same randoms
        assertEquals("3dba7d3e9e824029c68c68649328a96b6ee0a778b4d3c85426533ddb7833f37b43d940bdad2993f88054c37eb578d7e7"
                + "2da987985e8f132d3cec1d294f0eac5e3b0a57ad697bf81283348ada48b514812b9b896f32b5769cb95969b482800b24"
                + "2dd224b2ad13a95f", keyBlock.replaceAll("\\s", ""));
    }
}
