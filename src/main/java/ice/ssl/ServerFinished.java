/*
 * Checks the server's Finished message: the base constructor appends it to handState.messages and
 * moves handState.offset to its body, then this class hashes the earlier transcript with the
 * master secret, compares the result with the body for verified(), and leaves only NONE expected.
 */
package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ServerFinished extends ServerHandshake {
  private boolean valid;

  private static final byte[] SERVER_LABEL = { 0x53, 0x52, 0x56, 0x52 };

  private static final int[] next = { ServerHandshake.NONE };

  ServerFinished(SSLSocket socket, SessionState sesState, ConnectionState conState, HandshakeState handState) {
    super(socket, sesState, conState, handState);

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    byte[] buf = handState.messages.toByteArray();
    // The transcript now ends with this message, so its last length bytes are dropped: 300 bytes
    // with a 16-byte Finished leaves 284.
    byte[] handshakeMessages = new byte[buf.length-length];

    System.arraycopy(buf, 0, handshakeMessages, 0, buf.length-length);


    MessageDigest md5 = null;
    MessageDigest sha=null;

    try {
      md5 = MessageDigest.getInstance("MD5");
      sha = MessageDigest.getInstance("SHA");
    }
    catch (NoSuchAlgorithmException e) {
      throw new SecurityException("Algorithm not found : "+(md5==null?"MD5":"SHA")+" digest");
    }

    if(sesState.protocolVersion==TestKeys.SSL_3_0) {
      MessageDigest[] digArr=new MessageDigest[2];
      digArr[0]=md5;
      digArr[1]=sha;
      for(int j=0;  j<digArr.length; j++) {
        MessageDigest dig = digArr[j];
        dig.reset();
        dig.update(handshakeMessages);
        dig.update(SERVER_LABEL);
        dig.update(sesState.masterSecret);
        // MD5 (j==0) takes 48 pad bytes and SHA takes 40; each outer hash wraps its inner one,
        // giving 16+20=36 verify bytes.
        dig.update(Util.PAD1, 0, j==0?48:40);
        byte[] tmp = dig.digest();
        dig.reset();
        dig.update(sesState.masterSecret);
        dig.update(Util.PAD2, 0, j==0?48:40);
        dig.update(tmp);
        try {
          out.write(dig.digest());
        }
        catch (IOException ex) {
        }
      }
    }
    else {
      md5.reset();
      md5.update(handshakeMessages);

      sha.reset();
      sha.update(handshakeMessages);
      try {
        // TLS verify data is 12 PRF bytes over the MD5 and SHA transcript hashes joined.
        out.write(Util.prf(12, sesState.masterSecret, "server finished",
                           Util.concat(md5.digest(), sha.digest())));
      }
      catch(IOException ex) {
      }
    }

    byte[] verify = out.toByteArray();

    try {
      out.close();
    }
    catch (IOException ex1) {
    }

    // The body length, length-4, must equal the computed size: 36 for SSL 3.0 and 12 otherwise.
    valid = verify.length==(length-4);

    for(int i=0; valid && i<(length-4); i++)
      if(verify[i] != handState.data[handState.offset+i])
        valid = false;

    handState.next = next;
    // The offset advances even when the check fails, so callers must consult verified().
    handState.offset += length-4;
  }

  public boolean verified() { return valid; }
}
