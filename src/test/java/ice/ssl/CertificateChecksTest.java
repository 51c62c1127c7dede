/*
 * Exercises how SSLSocket checks a server's certificate chain and when it consults its single
 * blocking CertificateListener. Trust lists, the event mode and the protocol set are static
 * SSLSocket state. setUp installs a CA list holding only the test CA, plus a listener that records
 * each event and returns the answer field. restore removes the listener and puts back the lists
 * captured in the fields and the default settings. Each connection goes to a fresh TlsPeer
 * presenting a named certificate, and whether the client reads "hi", sees end of stream or gets an
 * exception shows how the handshake ended.
 */
package ice.ssl;

import static org.junit.jupiter.api.Assertions.*;

import ice.cert.CertificateExpiredException;
import ice.cert.CertificateNotYetValidException;
import ice.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CertificateChecksTest {

    /**
     * Captured when the test instance is built, before setUp replaces them, so restore can
     * reinstall the lists that were in force.
     */
    private final ServerCertificateList cas = SSLSocket.getTrustedCACertList();
    private final ServerCertificateList sites = SSLSocket.getTrustedSiteCertList();
    private final List<CertificateEvent> asked = new CopyOnWriteArrayList<>();
    /**
     * Value the listener returns; tests set it false to refuse the next certificate they are asked
     * about.
     */
    private boolean answer = true;
    private final CertificateListener listener = event -> {
        asked.add(event);
        return answer;
    };

    @BeforeEach
    void setUp() throws Exception {
        // Protocols are a bit set: restore writes back SSL_2_0 | SSL_3_0, while these tests
        // connect with the value 4.
        SSLSocket.setProtocols(4);
        SSLSocket.setTrustedCACertList(TlsPeer.list(TlsPeer.ca()));
        SSLSocket.setBlockingCertificateListener(listener);
    }

    @AfterEach
    void restore() {
        SSLSocket.removeBlockingCertificateListener(listener);
        SSLSocket.setCertEvents(SSLSocket.ERROR_CERTIFICATES);
        SSLSocket.setProtocols(SSLSocket.SSL_2_0 | SSLSocket.SSL_3_0);
        SSLSocket.setTrustedCACertList(cas);
        SSLSocket.setTrustedSiteCertList(sites);
    }

    /** Connects to a new peer presenting alias, which sends "hi"; returns what the client reads. */
    private String connect(String alias) throws Exception {
        try (TlsPeer peer = new TlsPeer(alias, false, s -> {
            s.getOutputStream().write("hi".getBytes());
            s.getInputStream().read();
        })) {
            SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
            try {
                byte[] b = new byte[2];
                int n = socket.getInputStream().read(b, 0, 2);
                // A negative count means the client got end of stream, which is how a certificate
                // refused by the listener shows up here.
                return n < 0 ? "ended" : new String(b);
            } finally {
                socket.close();
            }
        }
    }

    @Test
    void listenerIsAskedAsTheModeSays() throws Exception {
        // With ALL_CERTIFICATES the listener is asked even about a chain that verifies, and
        // refusing it ends the connection without an exception.
        SSLSocket.setCertEvents(SSLSocket.ALL_CERTIFICATES);
        assertEquals("hi", connect("server"));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).isVerified());
        assertEquals("CN=localhost", asked.get(0).getCertificates()[0].getSubjectDN().getName().split(" ")[0]);
        answer = false;
        assertEquals("ended", connect("server"));

        asked.clear();
        answer = true;
        // ERROR_CERTIFICATES asks only when verification finds a fault, so the valid server passes
        // without an event and the expired one raises exactly one.
        SSLSocket.setCertEvents(SSLSocket.ERROR_CERTIFICATES);
        assertEquals("hi", connect("server"));
        assertEquals(0, asked.size());
        assertEquals("hi", connect("expired"));
        assertEquals(1, asked.size());
        answer = false;
        assertEquals("ended", connect("expired"));

        asked.clear();
        // With NO_CERTIFICATES the listener is not asked: a faulty chain is refused outright with
        // an IOException naming the expiry.
        SSLSocket.setCertEvents(SSLSocket.NO_CERTIFICATES);
        assertEquals("hi", connect("server"));
        IOException refused = assertThrows(IOException.class, () -> connect("expired"));
        assertTrue(refused.getMessage().startsWith("Certificate not valid after"), refused.getMessage());
        assertEquals(0, asked.size());
    }

    @Test
    void refusedCertificateEndsTheConnection() throws Exception {
        SSLSocket.setCertEvents(SSLSocket.NO_CERTIFICATES);
        try (TlsPeer peer = new TlsPeer("expired", false, s -> s.getInputStream().read())) {
            SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
            assertThrows(IOException.class, socket::getInputStream);
            // The peer records its handshake failure on its own thread, so poll for up to about
            // two seconds (100 times 20 ms).
            for (int i = 0; i < 100 && peer.failures.isEmpty(); i++)
                Thread.sleep(20);
            // The peer's failure names bad_certificate, showing the client sent that alert instead
            // of just dropping the connection.
            assertTrue(peer.failures.toString().contains("bad_certificate"), peer.failures.toString());
        }
    }

    @Test
    void onlyOneListenerAtATime() {
        // A different listener is refused while one is set, and removing a listener other than the
        // current one leaves the current one in place.
        assertThrows(IllegalArgumentException.class, () -> SSLSocket.setBlockingCertificateListener(e -> true));
        SSLSocket.removeBlockingCertificateListener(e -> true);
        assertSame(listener, SSLSocket.getBlockingCertificateListener());
        SSLSocket.removeBlockingCertificateListener(listener);
        assertNull(SSLSocket.getBlockingCertificateListener());
        // Put the listener back so restore finds it to remove.
        SSLSocket.setBlockingCertificateListener(listener);
    }

    @Test
    void eachFaultGivesItsOwnError() throws Exception {
        answer = false;
        // Even with every answer false, each faulty chain still raises one event before the
        // connection ends, in the order of the aliases.
        for (String alias : new String[] {"expired", "notyet", "badsig", "foreign"})
            connect(alias);
        assertEquals(4, asked.size());
        for (CertificateEvent event : asked)
            assertEquals(1, event.getErrors().length, event.getErrors()[0].getMessage());
        assertTrue(asked.get(0).getErrors()[0] instanceof CertificateExpiredException);
        assertTrue(asked.get(1).getErrors()[0] instanceof CertificateNotYetValidException);
        assertTrue(asked.get(2).getErrors()[0].getMessage().endsWith("the signature is not valid"));
        assertTrue(asked.get(3).getErrors()[0].getMessage().startsWith("The issuer is not a trusted"));
    }

    @Test
    void certificateAcceptedForFutureUseNeedsNoCA() throws Exception {
        // Adds the server's leaf to the site list and installs the list again. The getter and
        // setter copy, as trustListsSaveRestoreAndCopy shows, so the write-back is what makes the
        // addition stick.
        CertificateListener keeper = event -> {
            asked.add(event);
            ServerCertificateList list = SSLSocket.getTrustedSiteCertList();
            list.addCertificate(event.getCertificates()[0]);
            SSLSocket.setTrustedSiteCertList(list);
            return true;
        };
        SSLSocket.removeBlockingCertificateListener(listener);
        SSLSocket.setBlockingCertificateListener(keeper);
        try {
            assertEquals("hi", connect("foreign"));
            assertEquals("hi", connect("foreign"));
        } finally {
            SSLSocket.removeBlockingCertificateListener(keeper);
        }
        // The second connection to the same peer raises no event, because the leaf is by then a
        // trusted site certificate.
        assertEquals(1, asked.size());
        // With no CA list and no listener events, a certificate on the site list is enough to
        // connect.
        SSLSocket.setTrustedCACertList(null);
        SSLSocket.setCertEvents(SSLSocket.NO_CERTIFICATES);
        assertEquals("hi", connect("foreign"));
    }

    @Test
    void trustListsSaveRestoreAndCopy() throws Exception {
        X509Certificate ca = TlsPeer.ca();
        // Element 1 of the chain is the foreign leaf's issuer, a certificate other than the test
        // CA.
        X509Certificate other = X509Certificate.getInstance(chainOf("foreign")[1]);
        ServerCertificateList list = TlsPeer.list(ca, other);
        assertEquals(2, Collections.list(list.getList()).size());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        list.save(saved);
        ServerCertificateList restored = ServerCertificateList.restoreList(new ByteArrayInputStream(saved.toByteArray()));
        assertEquals(Collections.list(list.getList()).size(), Collections.list(restored.getList()).size());
        assertTrue(Collections.list(restored.getList()).containsAll(List.of(ca, other)));
        restored.removeCertificate(other);
        assertEquals(List.of(ca), Collections.list(restored.getList()));

        // The setter stores a copy, so adding to restored afterwards does not change the installed
        // list.
        SSLSocket.setTrustedSiteCertList(restored);
        restored.addCertificate(other);
        assertEquals(List.of(ca), Collections.list(SSLSocket.getTrustedSiteCertList().getList()));
        // The getter hands out a copy too; removing from it leaves the installed list intact.
        SSLSocket.getTrustedSiteCertList().removeCertificate(ca);
        assertEquals(List.of(ca), Collections.list(SSLSocket.getTrustedSiteCertList().getList()));
        // Null installs an empty list rather than leaving none.
        SSLSocket.setTrustedSiteCertList(null);
        assertFalse(SSLSocket.getTrustedSiteCertList().getList().hasMoreElements());

        try (InputStream in = SSLSocket.class.getResourceAsStream("cacerts.cel")) {
            // The bundled cacerts.cel resource restores to an empty list.
            assertFalse(ServerCertificateList.restoreList(in).getList().hasMoreElements());
        }
        // Bytes that are not a saved list make restoreList throw an IOException.
        assertThrows(IOException.class, () -> ServerCertificateList.restoreList(new ByteArrayInputStream(new byte[] {1, 2})));
    }

    /**
     * Loads the peers keystore and returns the DER encoding of each certificate in the alias's
     * chain, in keystore order with the leaf first.
     */
    private static byte[][] chainOf(String alias) throws Exception {
        java.security.KeyStore peers = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsPeer.class.getResourceAsStream("peers.p12")) {
            peers.load(in, "password".toCharArray());
        }
        java.security.cert.Certificate[] chain = peers.getCertificateChain(alias);
        byte[][] encoded = new byte[chain.length][];
        for (int i = 0; i < chain.length; i++)
            encoded[i] = chain[i].getEncoded();
        return encoded;
    }
}
