/*
 * Encodes the chain held in HandshakeState, each certificate as three length bytes followed by its
 * DER. A null chain gives an empty list, which still carries its three-byte length.
 */
package ice.ssl;

import ice.cert.CertificateEncodingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The client's certificate message: the chosen chain, or an empty list when there is none.
 */
final class ClientCertificate extends ClientHandshake {

    private HandshakeState hs;

    ClientCertificate(SessionState ss, ConnectionState cs, HandshakeState hs) {
        super(11, ss, cs);
        this.hs = hs;
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        try {
            // Because the null test sits in the loop condition, a missing chain yields zero
            // entries instead of failing.
            for (int i = 0; hs.clientCertificate != null && i < hs.clientCertificate.length; i++) {
                byte[] der = hs.clientCertificate[i].getEncoded();
                list.write(new byte[] {(byte) (der.length >> 16), (byte) (der.length >> 8), (byte) der.length});
                list.write(der);
            }
        } catch (CertificateEncodingException e) {
            throw new IOException(e.getMessage());
        }
        // The body is three list-length bytes plus the list. For example, one 1000-byte
        // certificate gives 3 + (3 + 1000) = 1006. It is set before the header is written.
        length = 3 + list.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.toByteArray());
        out.write(new byte[] {(byte) (list.size() >> 16), (byte) (list.size() >> 8), (byte) list.size()});
        list.writeTo(out);
        return out.toByteArray();
    }
}
