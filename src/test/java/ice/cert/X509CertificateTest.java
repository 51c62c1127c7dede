/*
 * Loads a PKCS12 keystore of test peers once, then checks that ice.cert.X509Certificate decodes,
 * checks and saves certificates the same way the JDK's own X.509 provider does. Each test parses
 * the JDK certificate's DER bytes with the class under test and compares the result with the JDK
 * object, so the JDK serves as the reference answer. The aliases used are "server", "md5",
 * "expired" and "badsig", and index 0 or 1 picks the leaf or its CA in that alias's chain.
 */
package ice.cert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class X509CertificateTest {

    private static KeyStore peers;

    @BeforeAll
    static void load() throws Exception {
        ice.ssl.SSLSocket.init();
        // The keystore is shared by every test and only read after this method, so it is loaded
        // once for the whole class.
        peers = KeyStore.getInstance("PKCS12");
        try (InputStream in = X509CertificateTest.class.getResourceAsStream("/ice/ssl/peers.p12")) {
            peers.load(in, "password".toCharArray());
        }
    }

    /** The keytool certificate of alias (index 0) or of its CA (index 1), as the JDK reads it. */
    private static java.security.cert.X509Certificate jdk(String alias, int index) throws Exception {
        return (java.security.cert.X509Certificate) peers.getCertificateChain(alias)[index];
    }

    /**
     * Both sides start from the same DER bytes, so any difference a test finds comes from decoding
     * alone.
     */
    private static X509Certificate ours(String alias, int index) throws Exception {
        return X509Certificate.getInstance(jdk(alias, index).getEncoded());
    }

    @Test
    void decodedFieldsMatchKeytool() throws Exception {
        java.security.cert.X509Certificate expected = jdk("server", 0);
        X509Certificate cert = ours("server", 0);
        X500Name subject = (X500Name) cert.getSubjectDN();
        assertEquals("localhost", subject.getElement("CN"));
        assertEquals("Security Tests", subject.getElement("O"));
        assertEquals("FI", subject.getElement("C"));
        assertEquals("Test CA", ((X500Name) cert.getIssuerDN()).getElement("CN"));
        // Splitting the rendered name before each run of capitals followed by '=' counts its
        // attributes; three means CN, O and C with no extra element.
        assertEquals(3, subject.getName().split(" (?=[A-Z]+=)").length);
        assertEquals(expected.getSerialNumber(), cert.getSerialNumber());
        assertEquals(expected.getNotBefore(), cert.getNotBefore());
        assertEquals(expected.getNotAfter(), cert.getNotAfter());
        assertEquals(3, cert.getVersion());
        assertEquals("SHA/RSA", cert.getSigAlgName());
        // This OID is the standard one for SHA-1 with RSA, which the name "SHA/RSA" must match.
        assertEquals("1.2.840.113549.1.1.5", cert.getSigAlgOID());
        assertEquals("MD5/RSA", ours("md5", 0).getSigAlgName());
        assertArrayEquals(expected.getTBSCertificate(), cert.getTBSCertificate());
        assertArrayEquals(expected.getSignature(), cert.getSignature());

        // A second parse of the same bytes must be equal and hash alike, which covers equals and
        // hashCode of the certificate, its subject name and its signature OID.
        X509Certificate again = ours("server", 0);
        assertEquals(cert, again);
        assertEquals(cert.hashCode(), again.hashCode());
        assertEquals(subject.hashCode(), again.getSubjectDN().hashCode());
        assertEquals(cert.sigOID.hashCode(), again.sigOID.hashCode());
        // An attribute the name lacks gives an empty string rather than null.
        assertEquals("", subject.getElement("OU"));
        assertNotEquals(cert, ours("md5", 0));
        // The bytes are a DER SEQUENCE header of length 3 with three content bytes, well formed
        // but far too short to be a certificate, so parsing must fail with CertificateException.
        assertThrows(CertificateException.class, () -> X509Certificate.getInstance(new byte[] {0x30, 0x03, 1, 2, 3}));
    }

    @Test
    void validityWindow() throws Exception {
        X509Certificate cert = ours("server", 0);
        // Both bounds are inclusive: the exact notBefore and notAfter times pass, while one second
        // outside either bound throws the matching exception.
        cert.checkValidity();
        cert.checkValidity(cert.getNotBefore());
        cert.checkValidity(cert.getNotAfter());
        assertThrows(CertificateNotYetValidException.class,
                () -> cert.checkValidity(new Date(cert.getNotBefore().getTime() - 1000)));
        assertThrows(CertificateExpiredException.class,
                () -> cert.checkValidity(new Date(cert.getNotAfter().getTime() + 1000)));
        assertThrows(CertificateExpiredException.class, () -> ours("expired", 0).checkValidity());
    }

    @Test
    void signaturesVerifyWithTheIssuersKeyOnly() throws Exception {
        X509Certificate ca = ours("server", 1);
        for (String alias : new String[] {"server", "md5"}) {
            X509Certificate cert = ours(alias, 0);
            // Each leaf verifies only under its CA's key; its own key must give
            // SignatureException, with the alias as the failure message.
            cert.verify(ca.getPublicKey());
            assertThrows(SignatureException.class, () -> cert.verify(cert.getPublicKey()), alias);
        }
        // The second certificate of the "badsig" chain must not verify under the server CA's key.
        assertThrows(SignatureException.class, () -> ours("badsig", 1).verify(ca.getPublicKey()));
    }

    @Test
    void savedFormsReadBack() throws Exception {
        X509Certificate server = ours("server", 0);
        X509Certificate ca = ours("server", 1);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        // save writes plain DER identical to the keystore's encoding.
        server.save(der);
        assertArrayEquals(jdk("server", 0).getEncoded(), der.toByteArray());

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        server.saveAsText(pem);
        // saveAsText writes PEM with CRLF line ends, and the JDK factory reads it back into an
        // equal certificate.
        assertTrue(pem.toString().endsWith("\r\n-----END CERTIFICATE-----\r\n"));
        assertEquals(jdk("server", 0), factory.generateCertificate(new ByteArrayInputStream(pem.toByteArray())));

        ByteArrayOutputStream pkcs7 = new ByteArrayOutputStream();
        // saveChain writes PKCS #7 data that the factory parses back in the given order, leaf then
        // CA.
        X509Certificate.saveChain(new X509Certificate[] {server, ca}, pkcs7);
        List<Certificate> chain = new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(pkcs7.toByteArray())));
        assertEquals(List.of(jdk("server", 0), jdk("server", 1)), chain);

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        X509Certificate.saveChainAsText(new X509Certificate[] {server, ca}, text);
        // The text chain form is a header line, base64 body lines and a footer line, and the body
        // decodes to exactly the bytes saveChain wrote.
        String[] lines = text.toString().split("\r\n");
        assertEquals("-----BEGIN PKCS #7 SIGNED DATA-----", lines[0]);
        assertEquals("-----END PKCS #7 SIGNED DATA-----", lines[lines.length - 1]);
        StringBuilder body = new StringBuilder();
        for (int i = 1; i < lines.length - 1; i++)
            body.append(lines[i]);
        assertArrayEquals(pkcs7.toByteArray(), Base64.getDecoder().decode(body.toString()));
    }
}
