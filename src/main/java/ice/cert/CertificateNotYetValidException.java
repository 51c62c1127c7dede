/*
 * A CertificateException subtype carrying only a message, for not-yet-valid certificates.
 */
package ice.cert;

public class CertificateNotYetValidException extends CertificateException {
    public CertificateNotYetValidException(String message) {
        super(message);
    }
}
