package ice.ssl;

import java.util.EventListener;

/**
 * Decides on a server certificate that SSLSocket asks about; see
 * SSLSocket.setBlockingCertificateListener.
 */
public interface CertificateListener extends EventListener {

    /**
     * Blocks until the decision is made: true accepts the certificate, false ends the connection.
     */
    boolean certificateReceived(CertificateEvent event);
}
