/*
 * toByteArray hashes the handshake messages collected in HandshakeState and signs the resulting 36
 * bytes (16 MD5 plus 20 SHA). The signing key is the one ClientCertificateList holds for the chain
 * chosen earlier. The output is the header, a two-byte signature length, then the signature.
 */
package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Signature;

/**
 * Proves that the client holds the private key of its certificate: the MD5 and SHA hashes of the
 * handshake messages so far, signed with PKCS #1 by that key.
 */
final class CertificateVerify extends ClientHandshake {

    private HandshakeState hs;

    CertificateVerify(SessionState ss, ConnectionState cs, HandshakeState hs) {
        super(15, ss, cs);
        this.hs = hs;
    }

    byte[] toByteArray() throws IOException {
        byte[] messages = hs.messages.toByteArray();
        byte[] signature;
        try {
            MessageDigest[] digests = {MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA")};
            ByteArrayOutputStream hashes = new ByteArrayOutputStream();
            for (int j = 0; j < 2; j++) {
                MessageDigest dig = digests[j];
                dig.update(messages);
                // For protocol version 2 (SSL 3.0) each hash becomes a nested hash over the master
                // secret, with pads of 48 bytes for MD5 and 40 for SHA. Otherwise the plain hash
                // of the messages is used.
                if (sesState.protocolVersion == 2) {
                    dig.update(sesState.masterSecret);
                    dig.update(Util.PAD1, 0, j == 0 ? 48 : 40);
                    // digest() resets the digest, so the outer pass starts fresh with the secret,
                    // the second pad and the inner result.
                    byte[] inner = dig.digest();
                    dig.update(sesState.masterSecret);
                    dig.update(Util.PAD2, 0, j == 0 ? 48 : 40);
                    dig.update(inner);
                }
                hashes.write(dig.digest());
            }
            // NONEwithRSA pads the 36 bytes with PKCS #1 type 1 and adds no DigestInfo prefix.
            Signature rsa = Signature.getInstance("NONEwithRSA", "SunJCE");
            rsa.initSign(ClientCertificateList.getKey(hs.clientCertificate), Util.getSecureRandom());
            rsa.update(hashes.toByteArray());
            signature = rsa.sign();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot sign the certificate verify message: " + e.getMessage());
        }
        // The body is the length field plus the signature, e.g. 2 + 128 = 130 for a 1024-bit key.
        // It must be set before super.toByteArray writes the header.
        length = 2 + signature.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.toByteArray());
        out.write(signature.length >> 8);
        out.write(signature.length);
        out.write(signature);
        return out.toByteArray();
    }
}
