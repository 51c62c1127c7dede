/*
 * Tests that SSLSocket answers a peer's demand for a client certificate with a chain and key from
 * the static client list. setUp loads the chain and private key from client.p12, turning each
 * certificate into an ice.cert one. talk connects to a TlsPeer that requires a client certificate
 * from the test CA and records the first five bytes along with the subject it saw. restore clears
 * the client list and puts back the protocols and CA list, because all of them are shared static
 * settings.
 */
package ice.ssl;

import static org.junit.jupiter.api.Assertions.*;

import ice.cert.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientCertificateTest {

    private final ServerCertificateList cas = SSLSocket.getTrustedCACertList();
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private X509Certificate[] chain;
    private PrivateKey key;

    @BeforeEach
    void setUp() throws Exception {
        SSLSocket.setProtocols(4);
        SSLSocket.setTrustedCACertList(TlsPeer.list(TlsPeer.ca()));
        KeyStore client = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsPeer.class.getResourceAsStream("client.p12")) {
            client.load(in, "password".toCharArray());
        }
        java.security.cert.Certificate[] certs = client.getCertificateChain("client");
        chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = X509Certificate.getInstance(certs[i].getEncoded());
        // The same password opens the keystore and the key entry.
        key = (PrivateKey) client.getKey("client", "password".toCharArray());
    }

    @AfterEach
    void restore() {
        SSLSocket.setClientCertList(null);
        SSLSocket.setProtocols(SSLSocket.SSL_2_0 | SSLSocket.SSL_3_0);
        SSLSocket.setTrustedCACertList(cas);
    }

    /** A peer that needs a client certificate from the test CA. */
    private String talk() throws Exception {
        try (TlsPeer peer = new TlsPeer("server", true, s -> {
            seen.add(new String(s.getInputStream().readNBytes(5)) + " from "
                    + ((java.security.cert.X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal());
            s.getOutputStream().write("world".getBytes());
            s.getInputStream().read();
        })) {
            SSLSocket socket = new SSLSocket(InetAddress.getByName("127.0.0.1"), peer.port());
            try {
                socket.getOutputStream().write("hello".getBytes());
                byte[] b = new byte[5];
                // Builds the string from the count actually read, which may be fewer than five
                // bytes.
                return new String(b, 0, socket.getInputStream().read(b, 0, 5));
            } finally {
                socket.close();
            }
        }
    }

    @Test
    void certificateFromTheListIsSentAndVerified() throws Exception {
        ClientCertificateList list = new ClientCertificateList();
        list.addCertificate(chain, key);
        SSLSocket.setClientCertList(list);
        assertEquals("world", talk());
        assertEquals(List.of("hello from CN=Test Client, O=Security Tests, C=FI"), seen);
    }

    @Test
    void emptyListIsRefusedByThePeer() {
        SSLSocket.setClientCertList(new ClientCertificateList());
        IOException refused = assertThrows(IOException.class, this::talk);
        // With no certificate to send, the peer aborts the handshake and the client reports the
        // fatal alert it received.
        assertEquals("Fatal alert received from the server: handshake_failure", refused.getMessage());
    }

    @Test
    void listsAreCopiedInAndOut() {
        ClientCertificateList list = new ClientCertificateList();
        // setClientCertList stores a copy, so adding to list after installing it leaves
        // chooseChain with nothing to find.
        SSLSocket.setClientCertList(list);
        list.addCertificate(chain, key);
        assertNull(ClientCertificateList.chooseChain("127.0.0.1"));
        // getClientCertList hands out a copy as well, so this addition is lost too.
        SSLSocket.getClientCertList().addCertificate(chain, key);
        assertNull(ClientCertificateList.chooseChain("127.0.0.1"));

        SSLSocket.setClientCertList(list);
        // Once a list with an entry is installed, chooseChain returns that chain for the host, and
        // getKey maps the chain back to the very same key object.
        assertArrayEquals(chain, ClientCertificateList.chooseChain("127.0.0.1"));
        assertSame(key, ClientCertificateList.getKey(ClientCertificateList.chooseChain("127.0.0.1")));
        // Null clears the installed list.
        SSLSocket.setClientCertList(null);
        assertNull(ClientCertificateList.chooseChain("127.0.0.1"));
    }
}
