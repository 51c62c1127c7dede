package ice.ssl;

final class SSLPlaintext {


    static final int TYPE_CHANGE_CIPHER_SPEC = 20;
    static final int TYPE_ALERT = 21;
    static final int TYPE_HANDSHAKE = 22;

    /** The handshake type of server_hello. */
    static final int TYPE_SERVER_HELLO = 2;

    /** The change_cipher_spec message, whose only byte is its type. */
    static final class ChangeCipherSpec {
        static final int TYPE_CHANGE_CIPHER_SPEC = 1;
    }

    int type;
    int versionMajor;
    int versionMinor;
    byte[] data;
}
