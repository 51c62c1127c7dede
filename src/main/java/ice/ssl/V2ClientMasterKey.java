package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The SSL 2.0 CLIENT-MASTER-KEY: a new master key, whose secret part is encrypted with the
 * server's key (for an export suite the rest goes in the clear), and for block ciphers the IV that
 * both directions start from.
 */
final class V2ClientMasterKey {

    private SessionState sesState;
    private byte[] clear;
    private byte[] encrypted;
    private byte[] keyArg;

    V2ClientMasterKey(SessionState ss, ConnectionState cs, HandshakeState hs) {
        sesState = ss;
        ss.masterSecret = new byte[ss.keySize];
        Util.secureRandom(ss.masterSecret, 0, ss.keySize);
        // Only the last keyMaterialSize bytes are secret; e.g. keySize 16 and keyMaterialSize 5
        // leave 11 clear bytes.
        int clearLength = ss.keySize - ss.keyMaterialSize;
        clear = new byte[clearLength];
        System.arraycopy(ss.masterSecret, 0, clear, 0, clearLength);
        byte[] secret = new byte[ss.keyMaterialSize];
        System.arraycopy(ss.masterSecret, clearLength, secret, 0, secret.length);
        encrypted = Util.rsaEncrypt(secret, ss.peerKey);
        keyArg = new byte[ss.ivSize];
        Util.secureRandom(keyArg, 0, keyArg.length);
        // The message carries one key argument, so both directions start from the same IV.
        ss.clientWriteIV = keyArg;
        ss.serverWriteIV = keyArg;
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(sesState.cipherSuite >> 16);
        out.write(sesState.cipherSuite >> 8);
        out.write(sesState.cipherSuite);
        // All three two-byte lengths come first, then the three bodies in the same order.
        byte[][] parts = {clear, encrypted, keyArg};
        for (int i = 0; i < 3; i++) {
            out.write(parts[i].length >> 8);
            out.write(parts[i].length);
        }
        for (int i = 0; i < 3; i++)
            out.write(parts[i]);
        return out.toByteArray();
    }
}
