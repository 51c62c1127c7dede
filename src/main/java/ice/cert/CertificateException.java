package ice.cert;

/**
 * A certificate could not be decoded, encoded or accepted.
 */
public class CertificateException extends Exception {
    /**
     * treatCert collects these into CertificateEvent errors, so listeners see the message.
     */
    public CertificateException(String message) {
        super(message);
    }
}
