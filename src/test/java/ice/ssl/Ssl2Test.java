/*
 * Tests the library's SSLSocket against Ssl2Server. Each test starts a server with the "server"
 * entry of peers.p12 and trusts only the test CA. It then runs one or two echo connections and
 * checks the echoed text and the server's log. SSLSocket's settings are static, so start and stop
 * change and restore them around every test.
 */
package ice.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ssl2.Ssl2Server;

class Ssl2Test {

    /**
     * Read when the instance is built, before the test changes anything, so stop can put the
     * client's suite list and CA list back.
     */
    private final int[] suites = SSLSocket.getCipherSuiteListV2();
    private final ServerCertificateList cas = SSLSocket.getTrustedCACertList();
    private Ssl2Server server;

    @BeforeEach
    void start() throws Exception {
        KeyStore peers = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsPeer.class.getResourceAsStream("peers.p12")) {
            peers.load(in, "password".toCharArray());
        }
        server = new Ssl2Server(0, peers.getCertificate("server").getEncoded(),
                (PrivateKey) peers.getKey("server", "password".toCharArray()), Ssl2Server.KINDS);
        // Only the test CA is trusted, so the server's certificate must chain to it;
        // serverCertificateIsChecked clears this list to see the refusal.
        SSLSocket.setTrustedCACertList(TlsPeer.list(TlsPeer.ca()));
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
        SSLSocket.setCipherSuiteListV2(suites);
        // Protocols are reset to SSL 2.0 plus SSL 3.0 rather than to a saved value.
        SSLSocket.setProtocols(SSLSocket.SSL_2_0 | SSLSocket.SSL_3_0);
        SSLSocket.setTrustedCACertList(cas);
    }

    /** Sends a line and reads the stand-in's echo of it. */
    private String echo(String text) throws Exception {
        SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), server.port());
        try {
            socket.getOutputStream().write(text.getBytes());
            // The buffer is sized in chars, which equals the byte count for the ASCII text used
            // here. readNBytes stops early only at end of stream, so a short echo gives a shorter
            // string instead of hanging.
            byte[] b = new byte[text.length()];
            InputStream in = socket.getInputStream();
            return new String(b, 0, in.readNBytes(b, 0, b.length));
        } finally {
            socket.close();
        }
    }

    @Test
    void everySsl2SuiteCarriesData() throws Exception {
        SSLSocket.setProtocols(SSLSocket.SSL_2_0);
        for (int suite : SSLSocket.getSupportedCipherSuiteListV2()) {
            // Only this one suite is offered, so the server's log must name exactly it, formatted
            // like the server's own lines, e.g. "kind 0x0700c0".
            SSLSocket.setCipherSuiteListV2(new int[] {suite});
            assertEquals("suite " + suite, echo("suite " + suite));
            assertTrue(server.log.contains(String.format("kind 0x%06x", suite)), server.log.toString());
        }
    }

    @Test
    void largeWritesAreCutIntoRecordsThatFit() throws Exception {
        SSLSocket.setProtocols(SSLSocket.SSL_2_0);
        SSLSocket.setCipherSuiteListV2(new int[] {SSLSocket.SSL2_DES_64_CBC_WITH_MD5});
        // DES records carry padding and so use the three-byte header, whose length field has 14
        // bits (at most 16383), so 20000 bytes cannot go in one record.
        String large = "x".repeat(20000);
        assertEquals(large, echo(large));
    }

    @Test
    void closeSendsNoAlert() throws Exception {
        SSLSocket.setProtocols(SSLSocket.SSL_2_0);
        assertEquals("bye", echo("bye"));
        // The server thread sees the close on its own time, so the test polls up to 100 times 20
        // ms for "end".
        for (int i = 0; i < 100 && !server.log.contains("end"); i++)
            Thread.sleep(20);
        List<String> log = server.log;
        // Any record after the echo, an alert included, would be logged as another "echo" line, so
        // "end" directly after "echo bye" shows none was sent.
        assertEquals(List.of("echo bye", "end"), log.subList(log.size() - 2, log.size()));
    }

    @Test
    void defaultProtocolsFallBackToSsl2AndResume() throws Exception {
        // No protocol is set here, so the client's default hello must still reach a full SSL 2.0
        // handshake, seen as "hello" then "kind".
        assertEquals("first", echo("first"));
        assertEquals("second", echo("second"));
        List<String> log = server.log;
        assertEquals("hello", log.get(0));
        assertTrue(log.get(1).startsWith("kind "), log.toString());
        // The last "hello" belongs to the second connection; "hit" right after it shows the
        // session id from the first SERVER-FINISHED was offered and found.
        int second = log.lastIndexOf("hello");
        assertEquals("hit", log.get(second + 1));
        assertEquals("echo second", log.get(second + 2));
    }

    @Test
    void tamperedRecordIsRefused() throws Exception {
        // The last byte of the next echoed record is flipped. Whether that byte is data or
        // padding, it is covered by the MAC, so the client's check fails.
        server.tamper = true;
        IOException refused = assertThrows(IOException.class, () -> echo("tampered"));
        assertEquals("A message received from the server is wrongly authenticated.", refused.getMessage());
    }

    @Test
    void serverCertificateIsChecked() throws Exception {
        SSLSocket.setProtocols(SSLSocket.SSL_2_0);
        SSLSocket.setCipherSuiteListV2(new int[] {SSLSocket.SSL2_DES_64_CBC_WITH_MD5});
        SSLSocket.setTrustedCACertList(null);
        IOException refused = assertThrows(IOException.class, () -> echo("untrusted"));
        assertTrue(refused.getMessage().startsWith("The issuer is not a trusted certification authority"), refused.getMessage());
    }
}
