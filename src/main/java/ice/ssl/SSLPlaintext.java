package ice.ssl;

final class SSLPlaintext {


    static final int CHANGE_CIPHER_SPEC = 20;

    int type;
    int versionMajor;
    int versionMinor;
    byte[] data;
}
