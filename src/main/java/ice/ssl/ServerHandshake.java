/*
 * Parses server handshake messages from handState.data. processMessage checks the type byte at
 * handState.offset against handState.next, which holds the types the previous message allowed, and
 * builds the matching subclass. Each subclass constructor first runs this base constructor, which
 * appends the whole message to handState.messages and skips its header. The subclass then parses
 * the body and sets the new handState.next and offset.
 */
package ice.ssl;

import java.io.IOException;

abstract class ServerHandshake {

  static final int NONE = -1;
  static final int HELLO_REQUEST = 0;
  static final int SERVER_HELLO = 2;
  static final int CERTIFICATE = 11;
  static final int SERVER_KEY_EXCHANGE = 12;
  static final int CERTIFICATE_REQUEST = 13;
  static final int SERVER_HELLO_DONE = 14;
  static final int FINISHED = 20;
  static final int V2_SERVER_HELLO = 4;
  static final int V2_SERVER_VERIFY = 5;
  static final int V2_SERVER_FINISHED = 6;
  static final int V2_REQUEST_CERTIFICATE = 7;

  protected SSLSocket socket;
  protected HandshakeState handState;
  protected SessionState sesState;
  protected ConnectionState conState;

  /**
   * Whole message size, header included, for protocols other than SSL 2.0; it stays 0 under SSL
   * 2.0.
   */
  protected int length;
  protected int headerSize;

  ServerHandshake(SSLSocket socket,
                  SessionState sesState,
                  ConnectionState conState,
                  HandshakeState handState) {
    this.handState = handState;
    this.sesState = sesState;
    this.conState = conState;
    this.socket=socket;

    if(sesState.protocolVersion==TestKeys.SSL_2_0)
      headerSize = 0;
    else
      headerSize = 4;

    if(sesState.protocolVersion!=TestKeys.SSL_2_0) {
      // Three-byte body length after the type byte, plus the 4-byte header: a body length of 70
      // gives length 74.
      length = Util.readInt(handState.data, handState.offset+1, 3)+headerSize;

      byte[] tmp = new byte[length];
      System.arraycopy(handState.data,handState.offset, tmp, 0, length);
      try {
        // The raw message joins the transcript that the Finished check hashes.
        handState.messages.write(tmp);
      }
      catch (IOException ex) {
      }
    }
    // Offset now points at the body; subclasses add length-4 to reach the next message.
    handState.offset += headerSize;
  }

  static int totalLength(HandshakeState handState) {
    // Same size as length for non-SSL 2.0 messages, and readable before any object is built.
    return 4+Util.readInt(handState.data, handState.offset+1, 3);
  }

  static ServerHandshake processMessage(SSLSocket socket,
                                     SessionState sesState,
                                     ConnectionState conState,
                                     HandshakeState handState) throws IOException {

    // Only four bytes are skipped for a type-0 message, so a hello request is taken to have an
    // empty body, and it never enters handState.messages.
    if(handState.data[handState.offset]==0) {  //hello request
      //skip the hello request header
      handState.offset+=4;
    }

    byte msgType=handState.data[handState.offset];
    boolean expected=false;
    for(int i=0;i<handState.next.length;i++) {
      if(msgType==handState.next[i]) {
        expected=true;
        break;
      }
    }
    // A message the current state does not expect ends the handshake.
    if(!expected)
      throw new IOException("Unexpected handshake message received from the server: "+msgType);

    switch(msgType) {
    case SERVER_HELLO:
      return new ServerHello(socket, sesState, conState, handState);
    case CERTIFICATE:
      return new ServerCertificate(socket, sesState, conState, handState);
    case SERVER_KEY_EXCHANGE:
      return new ServerKeyExchange(socket, sesState, conState, handState);
    case CERTIFICATE_REQUEST:
      return new CertificateRequest(socket, sesState, conState, handState);
    case SERVER_HELLO_DONE:
      return new ServerHelloDone(socket, sesState, conState, handState);
    case FINISHED:
      return new ServerFinished(socket, sesState, conState, handState);
    default:
      // Reached for allowed types that have no case here, such as NONE or the V2 codes.
      throw new IOException("Unexpected handshake message received from the server: "+
                            handState.data[handState.offset]);
    }
  }

  int getLength() {
    return length;
  }
}
