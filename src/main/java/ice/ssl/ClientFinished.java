/*
 * Built from the handshake transcript in HandshakeState and the session's master secret. The
 * length fixed in the constructor must match what toByteArray writes: 36 bytes for protocol
 * version 2, 12 otherwise.
 */
package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The client's finished message: the hash of the handshake messages so far under the master
 * secret, as SSL 3.0 or TLS 1.0 computes it.
 */
final class ClientFinished extends ClientHandshake {

    private static final byte[] CLIENT_LABEL = {0x43, 0x4C, 0x4E, 0x54};

    private HandshakeState hs;

    ClientFinished(SessionState ss, ConnectionState cs, HandshakeState hs) {
        super(20, ss, cs);
        this.hs = hs;
        // 36 = 16 MD5 bytes + 20 SHA bytes for SSL 3.0; TLS takes 12 bytes of PRF output.
        length = ss.protocolVersion == 2 ? 36 : 12;
    }

    byte[] toByteArray() throws IOException {
        byte[] messages = hs.messages.toByteArray();
        MessageDigest md5;
        MessageDigest sha;
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Algorithm not found : " + e.getMessage());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.toByteArray());
        if (sesState.protocolVersion == 2) {
            MessageDigest[] digests = {md5, sha};
            for (int j = 0; j < 2; j++) {
                MessageDigest dig = digests[j];
                dig.update(messages);
                // The client sender label goes between the messages and the master secret in the
                // inner hash.
                dig.update(CLIENT_LABEL);
                dig.update(sesState.masterSecret);
                dig.update(Util.PAD1, 0, j == 0 ? 48 : 40);
                byte[] inner = dig.digest();
                dig.update(sesState.masterSecret);
                dig.update(Util.PAD2, 0, j == 0 ? 48 : 40);
                // digest(inner) appends the inner hash and completes the outer one; MD5's result
                // is written before SHA's.
                out.write(dig.digest(inner));
            }
        } else {
            // The PRF seed is the MD5 hash then the SHA hash of the same messages, 36 bytes in
            // all.
            out.write(Util.prf(12, sesState.masterSecret, "client finished",
                    Util.concat(md5.digest(messages), sha.digest(messages))));
        }
        return out.toByteArray();
    }
}
