/*
 * Reads the server hello body and decides whether the server resumed the stored session. On a
 * match no session field changes; otherwise the new id, cipher suite and compression method are
 * stored, and a certificate or key exchange is expected next.
 */
package ice.ssl;

final class ServerHello extends ServerHandshake {
  private int[] next;

  ServerHello(SSLSocket socket,
              SessionState sesState,
              ConnectionState conState,
              HandshakeState handState) {
    super(socket, sesState, conState, handState);

    int pos = handState.offset;

    // Skips the 2 version bytes; conState.serverRandom must already hold at least 32 bytes for the
    // copy.
    pos+=2;

    System.arraycopy(handState.data, pos, conState.serverRandom, 0, 32);

    pos+=32;

    byte sesLen = handState.data[pos++];
    byte[] sessionId = new byte[sesLen];

    System.arraycopy(handState.data, pos, sessionId, 0, sesLen);

    pos+=sesLen;

    int requestedCipher = Util.readInt(handState.data, pos, 2);
    pos+=2;

    // Resumption needs a non-empty id equal to the stored one and the same cipher suite.
    if(sesLen!=0 && sesLen==sesState.sessionId.length && requestedCipher==sesState.cipherSuite) {
      boolean match = true;

      for(int k=0; match && k<sesLen; k++)
        if(sessionId[k] != sesState.sessionId[k]) match = false;

      if(match) {
        //Session is reused
        next = new int[1];
        next[0] = ServerHandshake.NONE;

        handState.next = next;
        handState.offset += length-4;
        return;
      }
    }

    //Session is not reused
    next = new int[] { ServerHandshake.CERTIFICATE, ServerHandshake.SERVER_KEY_EXCHANGE };

    sesState.sessionId = sessionId;
    // Also sets handState.keyExchange, which ServerKeyExchange uses to choose its parser.
    sesState.setCipherSuite(requestedCipher, handState);
    sesState.compressionMethod = handState.data[pos++];

    handState.next = next;
    handState.offset += length-4;
  }
}
