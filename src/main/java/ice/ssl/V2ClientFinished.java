package ice.ssl;

/**
 * The SSL 2.0 CLIENT-FINISHED: the server's connection id, sent back encrypted.
 */
final class V2ClientFinished {

    private ConnectionState conState;

    V2ClientFinished(SessionState ss, ConnectionState cs, HandshakeState hs) {
        conState = cs;
    }

    /**
     * Message type 3, then the connection id from the SERVER-HELLO, which V2ServerHello keeps as
     * serverRandom.
     */
    byte[] toByteArray() {
        byte[] data = new byte[1 + conState.serverRandom.length];
        data[0] = 3;
        System.arraycopy(conState.serverRandom, 0, data, 1, conState.serverRandom.length);
        return data;
    }
}
