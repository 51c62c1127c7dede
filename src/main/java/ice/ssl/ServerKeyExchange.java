/*
 * Parses the server key exchange body by the key exchange kind that SessionState.setCipherSuite
 * stored. Value 1 reads an RSA modulus and exponent, and values 6 to 9 read Diffie-Hellman p, g
 * and public value. Either reader stores the key in sesState.peerKey and returns the end of the
 * parameters, where checkSignature finds the signature. Any other value leaves the body unread.
 * Afterwards a hello done or a certificate request is expected.
 */
package ice.ssl;

import cryptix.provider.rsa.CryptixRSAPublicKeyPatch;
import cryptix.provider.rsa.RawRSAPublicKey;

import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

final class ServerKeyExchange extends ServerHandshake {

  private static final int next[] = new int[] { ServerHandshake.SERVER_HELLO_DONE, ServerHandshake.CERTIFICATE_REQUEST};

  public ServerKeyExchange(SSLSocket socket,
                           SessionState sesState,
                           ConnectionState conState,
                           HandshakeState handState) throws IOException {
    super(socket, sesState, conState, handState);

    //RSA key exchange
    if(handState.keyExchange==1 ||
       (sesState.protocolVersion==TestKeys.SSL_3_0 && handState.keyExchange==1)) {
      checkSignature(readRsaParams());
    }
    //Diffie-Hellman key exchange
    else if(handState.keyExchange==7 ||
            handState.keyExchange==6 ||
            handState.keyExchange==9 ||
            handState.keyExchange==8) {
      checkSignature(readDhParams());
    }

    // Set after parsing, so an exception thrown above leaves the previous expected list in place.
    handState.next = next;
    handState.offset += length-4;
  }

  /**
   * Checks the signature that follows the parameters, which end at pos, with the key of the
   * server's certificate: the MD5 and SHA hashes of both randoms and the parameters signed with
   * RSA, or their SHA hash signed with DSA.
   */
  private void checkSignature(int pos) throws IOException {
    if(handState.certificates==null)
      throw new IOException("Server key exchange without a server certificate");
    // The params run from the body start to pos, and they are signed together with both randoms,
    // client random first.
    byte[] params = new byte[pos-handState.offset];
    System.arraycopy(handState.data, handState.offset, params, 0, params.length);
    byte[] signed = Util.concat(Util.concat(conState.clientRandom, conState.serverRandom), params);
    // A two-byte signature length sits at pos, followed by the signature bytes.
    byte[] signature = new byte[Util.readInt(handState.data, pos, 2)];
    System.arraycopy(handState.data, pos+2, signature, 0, signature.length);
    boolean valid;
    try {
      PublicKey key = handState.certificates[0].getPublicKey();
      Signature verifier;
      if(key instanceof RSAPublicKey) {
        // NONEwithRSA verifies the 36 bytes of MD5 then SHA hashes as given, without hashing them
        // again.
        verifier = Signature.getInstance("NONEwithRSA", "SunJCE");
        verifier.initVerify(key);
        verifier.update(MessageDigest.getInstance("MD5").digest(signed));
        verifier.update(MessageDigest.getInstance("SHA").digest(signed));
      } else {
        verifier = Signature.getInstance("SHA1withDSA");
        verifier.initVerify(key);
        verifier.update(signed);
      }
      valid = verifier.verify(signature);
    } catch(GeneralSecurityException e) {
      // A missing algorithm or provider, a bad key or a malformed signature counts as a failed
      // check.
      valid = false;
    }
    if(!valid)
      throw new IOException("The server key exchange is not signed by the server's certificate");
  }

  /**
   * Reads three values, each a 2-byte unsigned big-endian length followed by that many bytes, as
   * positive integers p, g and the public value, then returns the position after the last one.
   */
  private int readDhParams() {
    int pos = handState.offset;

    // Masking with 0xFF keeps the bytes unsigned: 0x01 0x00 gives 256.
    int modLen = ((handState.data[pos++]&0xFF)<<8)+(handState.data[pos++]&0xFF);
    byte[] modulusBuf = new byte[modLen];

    System.arraycopy(handState.data, pos, modulusBuf, 0, modLen);

    pos += modLen;

    // Signum 1 keeps a set leading bit from making the value negative.
    BigInteger p = new BigInteger(1, modulusBuf);

    modLen = ((handState.data[pos++]&0xFF)<<8)+(handState.data[pos++]&0xFF);
    modulusBuf = new byte[modLen];

    System.arraycopy(handState.data, pos, modulusBuf, 0, modLen);

    pos += modLen;

    BigInteger g = new BigInteger(1, modulusBuf);

    modLen = ((handState.data[pos++]&0xFF)<<8)+(handState.data[pos++]&0xFF);
    modulusBuf = new byte[modLen];

    System.arraycopy(handState.data, pos, modulusBuf, 0, modLen);

    pos += modLen;

    BigInteger y = new BigInteger(1, modulusBuf);

    DHPublicKey key = new DHPublicKey(y, new DHParameterSpec(p, g));

    sesState.peerKey = key;
    return pos;
  }

  /**
   * Reads the modulus and the exponent in the same length-prefixed form and returns where the
   * signature starts.
   */
  private int readRsaParams() {
    int pos = handState.offset;

    int modLen = ((handState.data[pos++]&0xFF)<<8)+(handState.data[pos++]&0xFF);
    byte[] modulusBuf = new byte[modLen];

    System.arraycopy(handState.data, pos, modulusBuf, 0, modLen);

    pos += modLen;

    BigInteger modulus = new BigInteger(1, modulusBuf);

    int expLen = ((handState.data[pos++]&0xFF)<<8) + (handState.data[pos++]&0xFF);

    byte[] exponentBuf = new byte[expLen];

    System.arraycopy(handState.data, pos, exponentBuf, 0, expLen);

    pos += expLen;

    BigInteger exponent = new BigInteger(1, exponentBuf);
    CryptixRSAPublicKeyPatch key = new CryptixRSAPublicKeyPatch(new RawRSAPublicKey(modulus, exponent));

    sesState.peerKey = key;
    return pos;
  }
}
