package ice.ssl;

/**
 * The server asks for a client certificate. The chain to answer with is chosen here, from the
 * active client certificate list, for the socket's target host.
 */
final class CertificateRequest extends ServerHandshake {

    /**
     * Only ServerHelloDone may follow this message.
     */
    private static final int[] next = {ServerHandshake.SERVER_HELLO_DONE};

    CertificateRequest(SSLSocket socket, SessionState sesState, ConnectionState conState, HandshakeState handState) {
        super(socket, sesState, conState, handState);
        handState.certificateRequested = true;
        // The chain is chosen now. Null makes ClientCertificate send an empty list.
        handState.clientCertificate = ClientCertificateList.chooseChain(socket.getTargetHostName());
        handState.next = next;
        handState.offset += length - 4;
    }
}
