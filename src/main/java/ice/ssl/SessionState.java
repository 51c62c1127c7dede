package ice.ssl;

import java.security.Key;

/**
 * Parameters negotiated for a session: suite, cipher and MAC sizes, session id and master secret;
 * they are kept when ServerHello resumes the session.
 */
final class SessionState {

  byte[] sessionId;

  int protocolVersion;

  int cipherSuite;
  int cipherType;   //0 = NULL, 1 = IC4, 2 = IC2, 3 = DES, 4 = DES-EDE3
  String cipherName;

  int compressionMethod;
  int hashType;  //0 = none, 1 = MD5, 2 = SHA
  int macSize;

  int ivSize;  //the IV size for block ciphers.
  int keySize; //the real key's size.
  int keyMaterialSize; //the size of the key to generate. If the cipher is not exportable, it's the same as keySize.
                       //Exportable IC4, IC2 and DES ciphers get only 40 bits of key material.

  boolean blockCipher;
  boolean exportable;

  //***** values computed all along the handshake

  byte[] clientWriteIV;
  byte[] serverWriteIV;

  /**
   * The master secret is the final result of a complicated negociation.
   */
  byte[] masterSecret;

  Object extra;
  Key peerKey;

  boolean resumable;

  /**
   * An empty session id never matches in ServerHello, because resumption needs a non-empty id.
   */
  SessionState() {
    sessionId = new byte[0];

    masterSecret = new byte[48];

    resumable = false;  

    cipherType=0; //stream
    cipherName="NULL";
    hashType=0; //none
    blockCipher=false;
    exportable=true;
  }

  /**
   * Maps a suite number to the keyExchange kind stored in handState, the hash, the MAC size and
   * the cipher sizes. The MAC is 16 bytes for MD5 and 20 for SHA. An unknown number changes only
   * cipherSuite.
   */
  void setCipherSuite(int cipherSuite, HandshakeState handState) {
    this.cipherSuite=cipherSuite;

    switch(cipherSuite) {
    case 0: //SSL_NULL 
      // keyExchange is what ServerKeyExchange checks: 1 is read as RSA, and 6 to 9 are read as
      // signed DH parameters.
      handState.keyExchange=0;
      hashType = 0;
      macSize=0;
      setParams(0, true);
      return;
    case 1: //RSA_WITH_NULL_MD5 
      handState.keyExchange=1;
      hashType = 1;
      macSize=16;
      setParams(0, true);
      return;
    case 2: //RSA_WITH_NULL_SHA 
      handState.keyExchange=1;
      hashType = 2;
      macSize=20;
      setParams(0, true);
      return;
    case 3: //RSA_EXPORT_WITH_RC4_40_MD5 
      handState.keyExchange=1;
      hashType = 1;
      macSize=16;
      setParams(1, true);
      return;
    case 4: //RSA_WITH_RC4_128_MD5 
      handState.keyExchange=1;
      hashType = 1;
      macSize=16;
      setParams(1, false);
      return;
    case 5: //RSA_WITH_RC4_128_SHA 
      handState.keyExchange=1;
      hashType = 2;
      macSize=20;
      setParams(1, false);
      return;
    case 6: //RSA_EXPORT_WITH_RC2_CBC_40_MD5 
      handState.keyExchange=1;
      hashType = 1;
      macSize=16;
      setParams(2, true);
      return;
    case 8: //RSA_EXPORT_WITH_DES40_CBC_SHA 
      handState.keyExchange=1;
      hashType = 2;
      macSize=20;
      setParams(3, true);
      return;
    case 9: //RSA_WITH_DES_CBC_SHA 
      handState.keyExchange=1;
      hashType = 2;
      macSize=20;
      setParams(3, false);
      return;
    case 10: //RSA_WITH_3DES_EDE_CBC_SHA 
      handState.keyExchange=1;
      hashType = 2;
      macSize=20;
      setParams(4, false);
      return;
    case 11: //DH_DSS_EXPORT_WITH_DES40_CBC_SHA 
      handState.keyExchange=2;
      hashType = 2;
      macSize=20;
      setParams(3, true);
      return;
    case 12: //DH_DSS_WITH_DES_CBC_SHA 
      handState.keyExchange=3;
      hashType = 2;
      macSize=20;
      setParams(3, false);
      return;
    case 13: //DH_DSS_WITH_3DES_EDE_CBC_SHA 
      handState.keyExchange=3;
      hashType = 2;
      macSize=20;
      setParams(4, false);
      return;
    case 14: //DH_RSA_EXPORT_WITH_DES40_CBC_SHA 
      handState.keyExchange=4;
      hashType = 2;
      macSize=20;
      setParams(3, true);
      return;
    case 15:
      handState.keyExchange=5;
      hashType = 2;
      macSize=20;
      setParams(3, false);
      return;
    case 16: //DHE_DSS_WITH_3DES_EDE_CBC_SHA
      handState.keyExchange=5;
      hashType = 2;
      macSize=20;
      setParams(4, false);
      return;
    case 17:
      handState.keyExchange=6;
      hashType = 2;
      macSize=20;
      setParams(3, true);
      return;
    case 18:
      handState.keyExchange=7;
      hashType = 2;
      macSize=20;
      setParams(3, false);
      return;
    case 20: //DH_ANON_WITH_3DES_EDE_CBC_SHA 
      handState.keyExchange=7;
      hashType = 2;
      macSize=20;
      setParams(4, false);
      return;
    case 21:
      handState.keyExchange=8;
      hashType = 2;
      macSize=20;
      setParams(3, true);
      return;
    case 22:
      handState.keyExchange=9;
      hashType = 2;
      macSize=20;
      setParams(3, false);
      return;
    case 23:
      handState.keyExchange=9;
      hashType = 2;
      macSize=20;
      setParams(4, false);
      return;
    // These three-byte codes set every field directly instead of calling setParams;
    // keyMaterialSize 5 means 40 bits of key material, later expanded to keySize.
    case 0x010080: //IC4, 128-bit key, MD5
      handState.keyExchange=1;
      cipherType=1;
      cipherName="IC4";
      hashType = 1;
      macSize=16;
      blockCipher=false;
      exportable=false;
      ivSize=0;
      keyMaterialSize=16;
      keySize=16;
      return;
    case 0x020080: //IC4 export, 40-bit key material, MD5
      handState.keyExchange=1;
      cipherType=1;
      cipherName="IC4";
      hashType = 1;
      macSize=16;
      blockCipher=false;
      exportable=true;
      ivSize=0;
      keyMaterialSize=5;
      keySize=16;
      return;
    case 0x030080: //IC2 CBC, 128-bit key, MD5
      handState.keyExchange=1;
      cipherType=2;
      cipherName="IC2";
      hashType = 1;
      macSize=16;
      blockCipher=true;
      exportable=false;
      ivSize=8;
      keyMaterialSize=16;
      keySize=16;
      return;
    case 0x040080: //IC2 CBC export, 40-bit key material, MD5
      handState.keyExchange=1;
      cipherType=2;
      cipherName="IC2";
      hashType = 1;
      macSize=16;
      blockCipher=true;
      exportable=true;
      ivSize=8;
      keyMaterialSize=5;
      keySize=16;
      return;
    case 0x060040: //RSA_WITH_DES_CBC_MD5
      handState.keyExchange=1;
      cipherType=3;
      cipherName="DES";
      hashType = 1;
      macSize=16;
      blockCipher=true;
      exportable=false;
      ivSize=8;
      keyMaterialSize=8;
      keySize=8;
      return;
    case 0x0700C0: //DES-EDE3 CBC, MD5
      handState.keyExchange=1;
      cipherType=4;
      cipherName="DES-EDE3";
      hashType = 1;
      macSize=16;
      blockCipher=true;
      exportable=false;
      ivSize=8;
      keyMaterialSize=24;
      keySize=24;
      return;
    }
  }

  /**
   * keySize is the final key length and keyMaterialSize is how many bytes come from the key block.
   * Exportable IC4, IC2 and DES take 5 bytes; for exportable NULL or DES-EDE3, keyMaterialSize
   * keeps whatever value it already had.
   */
  private void setParams(int cipherType, boolean exportable) {

    this.exportable = exportable;
    switch(cipherType) {
    case 0:
      this.cipherType=0; //stream
      this.cipherName="NULL";
      this.blockCipher=false;
      this.ivSize=0;
      keySize=0;
      break;
    case 1:
      this.cipherType=1; //stream
      this.cipherName="IC4";
      this.blockCipher=false;
      this.ivSize=0;
      keySize=16;
      break;
    case 2:
      this.cipherType=2;  //block
      this.cipherName="IC2";
      this.blockCipher=true;
      this.ivSize=8;
      keySize=16;
      break;
    case 3:
      this.cipherType=3;
      this.cipherName="DES";
      this.blockCipher=true;
      this.ivSize=8;
      keySize=8;
      break;
    case 4:
      this.cipherType=4;
      this.cipherName="DES-EDE3";
      this.blockCipher=true;
      this.ivSize=8;
      keySize=24;
      break;
    }

    //If the connection is not exportable, then use the real key size
    if(!this.exportable) {
      // Non-exportable keys are taken directly from the key block at full size.
      keyMaterialSize=keySize;
      return;
    }

    //Exportable IC4, IC2 and DES ciphers get 5 bytes of key material
    if(this.cipherType==1 || this.cipherType==2 || this.cipherType==3) {
      keyMaterialSize = 5;
    }
  }
}
