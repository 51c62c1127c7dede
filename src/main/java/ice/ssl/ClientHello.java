/*
 * Constructing the hello fills the connection state's 32-byte client random. toByteArray writes
 * the version, random, session id, cipher suites and compression methods, each list with its
 * length prefix.
 */
package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The SSL 3.0 / TLS 1.0 client hello. It draws the client random, the time first.
 */
final class ClientHello extends ClientHandshake {

    private int[] cipherSuites;
    private int[] compressionMethods;

    ClientHello(SessionState ss, ConnectionState cs, int[] cipherSuites, int[] compressionMethods) {
        super(1, ss, cs);
        this.cipherSuites = cipherSuites;
        this.compressionMethods = compressionMethods;
        cs.clientRandom = new byte[32];
        // Bytes 4..31 come from the secure random; the loop below puts the Unix time in seconds,
        // big-endian, into bytes 0..3.
        Util.secureRandom(cs.clientRandom, 4, 28);
        int time = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++)
            cs.clientRandom[i] = (byte) (time >> (8 * (3 - i)));
        // The body is 2 bytes of version, 32 of random, a 1-byte id length plus the id, a 2-byte
        // suite length plus two bytes per suite, and a 1-byte method count plus one byte each.
        // With no id, 3 suites and 1 method that is 2+32+1+0+2+6+1+1 = 45.
        length = 2 + 32 + 1 + ss.sessionId.length + 2 + 2 * cipherSuites.length + 1 + compressionMethods.length;
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.toByteArray());
        out.write(clientVersion());
        out.write(conState.clientRandom);
        out.write(sesState.sessionId.length);
        out.write(sesState.sessionId);
        // The suite list length is in bytes, high byte first.
        out.write((2 * cipherSuites.length) >> 8);
        out.write(2 * cipherSuites.length);
        for (int i = 0; i < cipherSuites.length; i++) {
            out.write(cipherSuites[i] >> 8);
            out.write(cipherSuites[i]);
        }
        out.write(compressionMethods.length);
        for (int i = 0; i < compressionMethods.length; i++)
            out.write(compressionMethods[i]);
        return out.toByteArray();
    }
}
