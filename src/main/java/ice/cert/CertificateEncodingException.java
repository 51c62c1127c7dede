/*
 * Thrown when a certificate's encoded bytes cannot be produced.
 */
package ice.cert;

public class CertificateEncodingException extends CertificateException {
    public CertificateEncodingException(String message) {
        super(message);
    }
}
