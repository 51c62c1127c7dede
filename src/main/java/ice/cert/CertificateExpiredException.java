/*
 * A CertificateException subtype carrying only a message, for expiry.
 */
package ice.cert;

public class CertificateExpiredException extends CertificateException {
    public CertificateExpiredException(String message) {
        super(message);
    }
}
