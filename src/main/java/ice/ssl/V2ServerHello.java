package ice.ssl;

import java.io.IOException;

/**
 * Reads the SSL 2.0 SERVER-HELLO: on a session-id hit the cached session goes on; otherwise the
 * server's certificate is checked and the first of the client's SSL 2.0 suites that the server
 * lists is chosen. The connection id becomes the server random.
 */
final class V2ServerHello {

    private boolean resumed;

    V2ServerHello(SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs) throws IOException {
        byte[] data = hs.data;
        if (data[0] != ServerHandshake.V2_SERVER_HELLO)
            throw new IOException("Unexpected message received from the server: "
                    + "Expecting Server Hello - received " + (data[0] & 0xFF));
        // A nonzero session-id-hit byte means the server took the cached session.
        resumed = data[1] != 0;
        // Certificate, cipher-specs and connection-id lengths take two bytes each, and the bodies
        // start at 11.
        int certLength = Util.readInt(data, 5, 2);
        int specsLength = Util.readInt(data, 7, 2);
        int idLength = Util.readInt(data, 9, 2);
        int pos = 11;
        // The connection id follows the certificate and the specs, and is needed on a resume too,
        // so it is read before returning.
        cs.serverRandom = new byte[idLength];
        System.arraycopy(data, pos + certLength + specsLength, cs.serverRandom, 0, idLength);
        if (resumed)
            return;
        byte[] cert = new byte[certLength];
        System.arraycopy(data, pos, cert, 0, certLength);
        Util.treatCert(cert, socket, ss, cs, hs);
        pos += certLength;
        int[] suites = SSLSocket.getCipherSuiteListV2();
        // The outer loop walks the client's list, so the client's earlier suites win over the
        // server's order.
        for (int i = 0; i < suites.length; i++) {
            // The server's specs are three bytes each.
            for (int j = pos; j < pos + specsLength; j += 3) {
                if (Util.readInt(data, j, 3) == suites[i]) {
                    ss.setCipherSuite(suites[i], hs);
                    return;
                }
            }
        }
        throw new IOException("The server does not take any of the SSL 2.0 cipher suites of the client");
    }

    boolean isResumed() {
        return resumed;
    }
}
