package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The SSL 2.0 CLIENT-HELLO. It also opens an SSL 3.0 or TLS 1.0 handshake: its version is the
 * highest the client takes, and SSL 3.0 suites are listed as 0x00 and their two bytes. The
 * challenge becomes the client random.
 */
final class V2ClientHello {

    private SessionState sesState;
    private ConnectionState conState;
    private int[] cipherSuites;

    V2ClientHello(SessionState ss, ConnectionState cs, int[] cipherSuites) {
        sesState = ss;
        conState = cs;
        this.cipherSuites = cipherSuites;
        // The 16-byte challenge doubles as the client random for an SSL 3.0 or TLS 1.0 reply.
        cs.clientRandom = new byte[16];
        Util.secureRandom(cs.clientRandom, 0, 16);
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(ClientHandshake.clientVersion());
        // Each suite takes three bytes, so 10 suites give a specs length of 30.
        out.write((3 * cipherSuites.length) >> 8);
        out.write(3 * cipherSuites.length);
        out.write(sesState.sessionId.length >> 8);
        out.write(sesState.sessionId.length);
        // High byte of the challenge length, always 0 for a 16-byte challenge.
        out.write(0);
        out.write(conState.clientRandom.length);
        for (int i = 0; i < cipherSuites.length; i++) {
            // Three big-endian bytes per suite; write() keeps only the low 8 bits of each shift.
            out.write(cipherSuites[i] >> 16);
            out.write(cipherSuites[i] >> 8);
            out.write(cipherSuites[i]);
        }
        out.write(sesState.sessionId);
        out.write(conState.clientRandom);
        return out.toByteArray();
    }
}
