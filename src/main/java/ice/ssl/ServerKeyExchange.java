package ice.ssl;

import cryptix.provider.rsa.CryptixRSAPublicKeyPatch;
import cryptix.provider.rsa.RawRSAPublicKey;

import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;

import java.math.BigInteger;

final class ServerKeyExchange extends ServerHandshake {

  private static final int next[] = new int[] { ServerHandshake.SERVER_HELLO_DONE, ServerHandshake.CERTIFICATE_REQUEST};

  public ServerKeyExchange(SSLSocket socket,
                           SessionState sesState,
                           ConnectionState conState,
                           HandshakeState handState) {
    super(socket, sesState, conState, handState);

    //RSA key exchange
    if(handState.keyExchange==1 ||
       (sesState.protocolVersion==TestKeys.SSL_3_0 && handState.keyExchange==1)) {
      readRsaParams();
    }
    //Diffie-Hellman key exchange
    else if(handState.keyExchange==7 ||
            handState.keyExchange==6 ||
            handState.keyExchange==9 ||
            handState.keyExchange==8) {
      readDhParams();
    }

    handState.next = next;
    handState.offset += length-4;
  }

  private void readDhParams() {
    int pos = handState.offset;

    int modLen = ((handState.data[pos++]&0xFF)<<8)+(handState.data[pos++]&0xFF);
    byte[] modulusBuf = new byte[modLen];

    System.arraycopy(handState.data, pos, modulusBuf, 0, modLen);

    pos += modLen;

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
  }

  private void readRsaParams() {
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
  }
}
