package ice.ssl;

import ice.cert.X509Certificate;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS peer of the tests: the JDK's SSLServerSocket on 127.0.0.1 with TLS 1.0 and SSLv2Hello,
 * presenting one key entry of peers.p12 (see make-certificates.sh). Each accepted connection runs
 * the session given; what it throws is kept in failures.
 */
public class TlsPeer implements AutoCloseable {

    static {
        // Emptying both lists lets TLS 1.0 and old suites and certificate algorithms be used. It
        // sits in the static initializer so it holds before this class makes any context.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // sessions made without the extended master secret extension may then be resumed
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        // Lets the peer renegotiate with a client that lacks the renegotiation-info extension.
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
    }

    public interface Session {
        void run(javax.net.ssl.SSLSocket socket) throws Exception;
    }

    /**
     * Filled by session threads and read by the test thread, hence a copy-on-write list.
     */
    public final List<Throwable> failures = new CopyOnWriteArrayList<>();
    private final SSLServerSocket server;

    public TlsPeer(String alias, boolean needClientAuth, Session session) throws Exception {
        server = (SSLServerSocket) context(alias, needClientAuth).getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // SSLv2Hello lets the server accept a hello in SSL 2.0 format that asks for TLS 1.0.
        server.setEnabledProtocols(new String[] {"TLSv1", "SSLv2Hello"});
        // Every supported suite, not just the defaults, so older suites offered by the client can
        // be chosen.
        server.setEnabledCipherSuites(server.getSupportedCipherSuites());
        server.setNeedClientAuth(needClientAuth);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) server.accept();
                    new Thread(() -> {
                        // The socket is closed when the session ends. Assertion errors are also
                        // caught, so a failed check on this thread reaches failures instead of
                        // being lost.
                        try (socket) {
                            session.run(socket);
                        } catch (Throwable t) {
                            failures.add(t);
                        }
                    }).start();
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread, so a peer never closed does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * A context whose key manager holds only the alias given; with client authentication it
     * trusts the test CA.
     */
    public static SSLContext context(String alias, boolean trustTestCA) throws Exception {
        char[] password = "password".toCharArray();
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsPeer.class.getResourceAsStream("peers.p12")) {
            all.load(in, password);
        }
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        // Only this one entry is copied, so the key manager can present only that alias's chain.
        one.setKeyEntry(alias, all.getKey(alias, password), password, all.getCertificateChain(alias));
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(one, password);
        TrustManagerFactory trust = null;
        if (trustTestCA) {
            KeyStore cas = KeyStore.getInstance("PKCS12");
            cas.load(null, null);
            // The CA is read as the second certificate of the "server" chain, so peers.p12 must
            // hold that chain with the CA at index 1. The constructor passes needClientAuth here.
            cas.setCertificateEntry("ca", all.getCertificateChain("server")[1]);
            trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(cas);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // With no trust managers, SSLContext falls back to the JDK's default trust.
        context.init(keys.getKeyManagers(), trust == null ? null : trust.getTrustManagers(), null);
        return context;
    }

    public int port() {
        return server.getLocalPort();
    }

    public static X509Certificate ca() throws Exception {
        try (InputStream in = TlsPeer.class.getResourceAsStream("ca.cer")) {
            return X509Certificate.getInstance(in.readAllBytes());
        }
    }

    /** A list holding the certificates given. */
    public static ServerCertificateList list(X509Certificate... certificates) {
        // Certificates are added in the order given; none passed gives an empty list.
        ServerCertificateList list = new ServerCertificateList();
        for (X509Certificate certificate : certificates)
            list.addCertificate(certificate);
        return list;
    }

    public void close() throws Exception {
        server.close();
    }
}
