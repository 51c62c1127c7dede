/*
 * Derives connection keys from the master secret and both randoms, and main runs that derivation
 * on fixed inputs. computeKeys builds a key block, either by the SSL 3.0 hash chain or otherwise
 * by Util.prf. It splits the block into MAC secrets, write keys and IVs stored on ConnectionState
 * and SessionState, widens export keys, and prints everything while debug is set.
 */
package ice.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TestKeys {

        public static final boolean debug = true;
        public static final boolean dump  = true;

        /**
         * Protocol codes compared with SessionState.protocolVersion; computeKeys also treats 4 as
         * TLS 1.
         */
        public static final int SSL_2_0 = 1;
	public static final int SSL_3_0 = 2;

      public static void computeKeys(SessionState sesState, ConnectionState conState, HandshakeState handState) {
        if(sesState.protocolVersion==TestKeys.SSL_3_0)
          System.out.println("Compute keys SSL3");
        if(sesState.protocolVersion == 4)
          System.out.println("Compute keys TLS1");
        byte[] keyBlock;

	// Block size for suite 10: 2*20 + 2*24 + 2*8 = 104 bytes.
	int length = 2*sesState.macSize + 2*sesState.keyMaterialSize + 2*sesState.ivSize;

	MessageDigest md5 = null;
	MessageDigest sha=null;

	try {
	  md5 = MessageDigest.getInstance("MD5");
	  sha = MessageDigest.getInstance("SHA");
	}
	catch (NoSuchAlgorithmException e) {
	  // md5 is still null only when MD5 was missing, and that picks the name in the message.
	  throw new SecurityException("Algorithm not found : "+(md5==null?"MD5":"SHA")+" digest");
	}

	if(sesState.protocolVersion==TestKeys.SSL_3_0) {

	  // Rounds up to whole 16-byte MD5 outputs: 104 bytes needs 7 blocks, a 112-byte key block
	  // whose last 8 bytes go unused.
	  int numBlocks = (length-1)/16 + 1;
	  keyBlock = new byte[numBlocks*16];

	  for(int j=0; j<numBlocks;j++) {
	    // Block j is salted with j+1 copies of the letter 'A'+j: 'A', 'BB', 'CCC', and so on.
	    byte[] label = new byte[j+1];
	    for(int c=0;c<(j+1);c++)
	      label[c] = (byte)('A'+j);

	    sha.reset();
	    sha.update(label);
	    sha.update(sesState.masterSecret);
	    // SSL 3.0 hashes the server random before the client random here.
	    sha.update(conState.serverRandom);
	    sha.update(conState.clientRandom);

	    byte[] tmpKey = sha.digest();

	    md5.reset();
	    md5.update(sesState.masterSecret);
	    md5.update(tmpKey);

	    // Each 16-byte block is the MD5 of the master secret and the SHA result.
	    System.arraycopy(md5.digest(), 0, keyBlock, j*16, 16);
	  }
        }
        else { //tls1
          // Seeded with the server random then the client random, the same order as the SSL 3.0
          // branch.
          keyBlock = Util.prf(length,sesState.masterSecret,"key expansion",
                              Util.concat(conState.serverRandom,conState.clientRandom));
        }

	conState.clientMacSecret = new byte[sesState.macSize];
	conState.serverMacSecret = new byte[sesState.macSize];
	conState.clientWriteKey  = new byte[sesState.keyMaterialSize];
	conState.serverWriteKey  = new byte[sesState.keyMaterialSize];
	sesState.clientWriteIV	 = new byte[sesState.ivSize];
	sesState.serverWriteIV   = new byte[sesState.ivSize];

	//Split the key block into the MAC secrets, keys and IVs

	int pos = 0;

	// The order is fixed: client MAC, server MAC, client key, server key, client IV, server IV.
	System.arraycopy(keyBlock, pos, conState.clientMacSecret, 0, sesState.macSize);
	pos += sesState.macSize;

	System.arraycopy(keyBlock, pos, conState.serverMacSecret, 0,sesState.macSize);
	pos += sesState.macSize;

	System.arraycopy(keyBlock, pos, conState.clientWriteKey, 0, sesState.keyMaterialSize);
	pos += sesState.keyMaterialSize;

	System.arraycopy(keyBlock, pos, conState.serverWriteKey, 0, sesState.keyMaterialSize);
	pos += sesState.keyMaterialSize;

	System.arraycopy(keyBlock, pos, sesState.clientWriteIV, 0, sesState.ivSize);
	pos += sesState.ivSize;

	System.arraycopy(keyBlock, pos, sesState.serverWriteIV, 0, sesState.ivSize);


	// Export ciphers received only keyMaterialSize bytes (5 for IC4, IC2 and DES), and those bytes
	// are widened to keySize here.
	if(sesState.exportable && sesState.protocolVersion==TestKeys.SSL_3_0) {
	  md5.reset();

	  md5.update(conState.clientWriteKey, 0, conState.clientWriteKey.length);
	  md5.update(conState.clientRandom);
	  md5.update(conState.serverRandom);

	  // MD5 yields 16 bytes, enough for every exportable keySize that setCipherSuite sets, which
	  // is at most 16.
	  byte[] newClient = md5.digest();
	  conState.clientWriteKey = new byte[sesState.keySize];
	  System.arraycopy(newClient, 0, conState.clientWriteKey, 0, sesState.keySize);

	  md5.reset();
	  // The server key hashes the randoms in the opposite order, server random first.
	  md5.update(conState.serverWriteKey, 0, conState.serverWriteKey.length);
	  md5.update(conState.serverRandom);
	  md5.update(conState.clientRandom);

	  byte[] newServer = md5.digest();
	  conState.serverWriteKey = new byte[sesState.keySize];
	  System.arraycopy(newServer, 0, conState.serverWriteKey, 0, sesState.keySize);

 	  //The IVs are now computed from the client random and server random
	  md5.reset();
	  // Export IVs ignore the key block: each is the MD5 of the randoms cut to ivSize, with the
	  // order reversed for the server.
	  md5.update(conState.clientRandom);
	  md5.update(conState.serverRandom);
	  System.arraycopy(md5.digest(), 0, sesState.clientWriteIV, 0, sesState.ivSize);

          md5.reset();
	  md5.update(conState.serverRandom);
 	  md5.update(conState.clientRandom);
	  System.arraycopy(md5.digest(), 0, sesState.serverWriteIV, 0, sesState.ivSize);
      }
      else if( sesState.exportable) { //(TLS) derive the final keys and IVs with the PRF
        // The short key material acts as the PRF secret and is expanded to keySize bytes, for
        // example 5 to 16 for IC4.
        conState.clientWriteKey=Util.prf(sesState.keySize,conState.clientWriteKey,"client write key",
                                         Util.concat(conState.clientRandom,conState.serverRandom));
        conState.serverWriteKey=Util.prf(sesState.keySize,conState.serverWriteKey,"server write key",
                                         Util.concat(conState.clientRandom,conState.serverRandom));

        // A single PRF output of 2*ivSize bytes is split, client IV first, so DES export gives 16
        // bytes, 8 for each side.
        byte[] temp = Util.prf(sesState.ivSize*2,new byte[0],"IV block",
                               Util.concat(conState.clientRandom,conState.serverRandom));

        System.arraycopy(temp, 0, sesState.clientWriteIV, 0, sesState.ivSize);
        System.arraycopy(temp, sesState.ivSize, sesState.serverWriteIV, 0, sesState.ivSize);
      }

      // debug is a constant true, so this dump of the inputs, the sizes and every derived value
      // runs on each call.
      if(debug) {
        System.out.println(" *** KEYBLOCK v3 ****");
        System.out.print(" clientRandom ");
        Util.println(conState.clientRandom, 0, conState.clientRandom!=null?conState.clientRandom.length:0);
        System.out.print(" serverRandom ");
        Util.println(conState.serverRandom, 0, conState.serverRandom!=null?conState.serverRandom.length:0);
        System.out.print(" masterSecret ");
        Util.println(sesState.masterSecret, 0, sesState.masterSecret!=null?sesState.masterSecret.length:0);
        System.out.println(" length="+length);
        System.out.println(" hashSize="+sesState.macSize);
        System.out.println(" keyMaterial="+sesState.keyMaterialSize);
        System.out.println(" keySize="+sesState.keySize);
        System.out.println(" IVSize="+sesState.ivSize);
        System.out.println(" cipherSuite="+sesState.cipherSuite);
        System.out.print(" keyBlock : ");
        Util.println(keyBlock, 0, keyBlock!=null?keyBlock.length:0);
        System.out.print(" clientWriteMACSecret : ");
        Util.println(conState.clientMacSecret, 0, conState.clientMacSecret!=null?conState.clientMacSecret.length:0);
        System.out.print(" serverWriteMACSecret : ");
        Util.println(conState.serverMacSecret, 0, conState.serverMacSecret!=null?conState.serverMacSecret.length:0);
        System.out.print(" clientWriteKey : ");
        Util.println(conState.clientWriteKey, 0, conState.clientWriteKey!=null?conState.clientWriteKey.length:0);
        System.out.print(" serverWriteKey : ");
        Util.println(conState.serverWriteKey, 0, conState.serverWriteKey!=null?conState.serverWriteKey.length:0);
        System.out.print(" clientWriteIV : ");
        Util.println(sesState.clientWriteIV, 0, sesState.clientWriteIV!=null?sesState.clientWriteIV.length:0);
        System.out.print(" serverWriteIV : ");
        Util.println(sesState.serverWriteIV, 0, sesState.serverWriteIV!=null?sesState.serverWriteIV.length:0);
        System.out.println(" *** end v3 ****");
      }
    }
    /**
     * Sets protocol version 4 so computeKeys takes the PRF branch, and suite 10 so the sizes are
     * MAC 20, key 24 and IV 8, not exportable.
     */
    public void init() {
      try {
      SessionState sesState = new SessionState();
      ConnectionState conState = new ConnectionState();
      HandshakeState handState = new HandshakeState();

      sesState.protocolVersion = 4;  //TLS 1
      byte[] clientRandom = new byte[] {
            35,-74,-18,-62,60,57,74,-102,-127,10,-59,87,114,-6,-20,-8,
            -93,-87,126,-127,-88,66,-2,11,74,-98,98,56,-42,-64,-79,-91};

      byte[] serverRandom = new byte[] {
            56,-94,-9,68,123,121,10,89,-18,5,-54,93,67,-13,-46,127,
            -5,-51,-89,3,43,80,24,-74,10,16,84,-82,17,-56,37,78};

      byte[] masterSecret = new byte[48]; //test master secret

      // Set before computeKeys so that macSize, keyMaterialSize and ivSize are filled in.
      sesState.setCipherSuite(10, handState);

      Util.init();

			conState.clientRandom = clientRandom;
			conState.serverRandom = serverRandom;
			sesState.masterSecret = masterSecret;

			computeKeys(sesState, conState, handState);

		}
		catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
    }
    /**
     * Runs the fixed-input derivation once.
     */
    public static void main(String[] args) {
      TestKeys t = new TestKeys();
      t.init();
    }
}
