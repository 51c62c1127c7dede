/*
 * Ends the server's flight: the empty next list makes processMessage reject any further message
 * until handState.next is reset.
 */
package ice.ssl;

final class ServerHelloDone extends ServerHandshake {
  private static final int[] next = { };

  ServerHelloDone(SSLSocket socket, SessionState sesState, ConnectionState conState, HandshakeState handState) {
    super(socket, sesState, conState, handState);

    handState.next = next;
    handState.offset += length-4;
  }
}
