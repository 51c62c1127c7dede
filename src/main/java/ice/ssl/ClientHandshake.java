package ice.ssl;

import java.io.IOException;

/**
 * A handshake message sent by the client. Subclasses set length to the size of their body and
 * append the body to the header that toByteArray gives.
 */
abstract class ClientHandshake {

    protected SessionState sesState;
    protected ConnectionState conState;
    protected int length;
    private int type;

    ClientHandshake(int type, SessionState ss, ConnectionState cs) {
        this.type = type;
        sesState = ss;
        conState = cs;
    }

    /**
     * The handshake header: the message type and the three bytes of the body's length.
     */
    byte[] toByteArray() throws IOException {
        // Subclasses must set length before this is called. Type 1 with length 300 gives 01 00 01
        // 2C.
        return new byte[] {(byte) type, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    /**
     * The client_version of the hello: the highest protocol the client takes.
     */
    static byte[] clientVersion() {
        // 4 gives TLS 1.0 (3,1) and 2 gives SSL 3.0 (3,0). Any other value gives 0,2.
        return SSLSocket.preferredVersion == 4 ? new byte[] {3, 1}
                : SSLSocket.preferredVersion == 2 ? new byte[] {3, 0} : new byte[] {0, 2};
    }
}
