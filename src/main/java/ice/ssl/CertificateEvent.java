package ice.ssl;

import ice.cert.X509Certificate;

import java.util.EventObject;

/**
 * The server's certificate chain, the server's own certificate first, with what its checks
 * found wrong.
 */
public class CertificateEvent extends EventObject {

    private X509Certificate[] certificates;
    private Exception[] errors;

    /**
     * The arrays are kept, not copied, so the caller must not change them afterwards.
     */
    CertificateEvent(Object source, X509Certificate[] certificates, Exception[] errors) {
        super(source);
        this.certificates = certificates;
        this.errors = errors;
    }

    /**
     * True when no check failed.
     */
    public boolean isVerified() {
        return errors.length == 0;
    }

    public Exception[] getErrors() {
        // The arrays are copied; the exceptions and certificates in them are shared.
        return errors.clone();
    }

    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }
}
