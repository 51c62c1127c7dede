package ice.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import xjava.security.Cipher;
import xjava.security.FeedbackCipher;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

/**
* Used by the input stream of the SSL socket to read the records
* from the server, at the layer 2 of the SSL protocol (Record protocol).
*/

final class ReadRecord extends FilterInputStream {


	/**
	* Indicates that the stream has been closed
	*/

	private boolean closed;

	/**
	* The current Session State of this connection.
	*/

	private SessionState sesState;

	/**
	* The current Connection State of this connection.
	*/

	private ConnectionState conState;

	/**
	* The current symetric cipher used.
	*/

	private Cipher cipher;

	/**
	* The key used to decrypt.
	*/

	private Key key;

	/*
	* Indicates that the connection is currently in an handshake
	* phase. Thus we can't give application data.
	*/

	private boolean handshaking;

	/**
	* The SSL socket that owns the SSL connection.
	*/

	private SSLSocket socket;

	/**
	* The buffer used to give the data.
	*/

	private byte[] buffer;

	/**
	* The current position into the buffer.
	*/

	private int bufferPos;

	/**
	* Constructor. Stores references to connection elements.
	* @param in The input stream of the TCP socket.
	* @param ss Session State of the connection.
	* @param cs Connection State of the connection.
	* @param ssl The SSLSocket to be attached to this read() connection.
	*/

	ReadRecord(InputStream in, SessionState ss,
								ConnectionState cs, SSLSocket ssl){

		super(in);
		sesState=ss;
		conState=cs;
		this.socket=ssl;
	}

	/**
	* Sets the current state of the connection to handshaking or
	* to non handshaking. If true then the ReadRecord will read
	*	only for handshake purposes and will not deliver data to the
	* client.
	* @param handshaking true wants the SesState to switch to handshaking
	* state.
	*/

	void setHandshake(boolean handshaking){

		this.handshaking=handshaking;

	}

	/**
	* Changes the current state of this connection to the given
	* states.
	* @param cs The new Connection State.
	* @param ss The new Session State.
	*/

	void setStates(ConnectionState cs, SessionState ss){

		/* SSLv2 session: the read sequence number carries over */

		if (ss.protocolVersion == 1) cs.readSequence = conState.readSequence;
		conState=cs;
		sesState=ss;

		cipher = null;

		if(sesState.cipherType==0) return;

		/* Sets the cipher as it is in the current session state */

		try {
			if (ss.blockCipher == false){
				cipher = Cipher.getInstance(ss.cipherName);
			} else{
				Cipher ciph = Cipher.getInstance(ss.cipherName + "/CBC");
				((FeedbackCipher) ciph).setInitializationVector(ss.serverWriteIV);
				cipher = ciph;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.err.println("NoSuchAlgorithmException " + e);
		}

		/* initializes the cipher with the key set */

		if (cipher != null){

			key = new SimpleKey(ss.cipherName, cs.serverWriteKey);
			try {
				cipher.initDecrypt(key);
			} catch(KeyException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	* Returns the current Session State of this connection.
	*/

	SessionState getSessionState(){
		return sesState;
	}

	public void close() throws IOException {
		closed=true;
		super.close();
	}

/**
 * Returns an estimate of the number of bytes that can be read (or skipped over)
 * from this input stream without blocking by the next caller of a method for
 * this input stream.
 *
 * @return  the number of bytes that can be read from this input stream
 *          without blocking.
 * @exception IOException if this stream is closed or an I/O error occurs.
 */

	public int available() throws IOException {
		if(!closed && buffer!=null && !handshaking){
			return buffer.length-bufferPos;
		}
		else return 0;
	}

/**
 * Reads the next byte of data from this input stream. The value byte is
 * returned as an <code>int</code> in the range <code>0</code> to
 * <code>255</code>. If no byte is available because the end of the stream
 * has been reached, the value <code>-1</code> is returned. This method
 * blocks until input data is available, the end of the stream is detected,
 * or an exception is thrown.
 *
 * @return     the next byte of data, or <code>-1</code> if the end of the
 *             stream is reached.
 * @exception IOException  if an I/O error occurs.
 */

	public int read() throws IOException {
		byte[] b = new byte[1];
		int ret=0;

		do
    ret = read(b, 0, 1);
		while(ret == 0);
    if (ret < 0)
      return -1;
    return b[0] & 0xFF;
	}

/**
 * Reads up to <code>len</code> bytes of data from this input stream
 * into an array of bytes.  This method blocks until some input is
 * available. While the connection is handshaking, it returns 0
 * without reading.
 *
 * @param      b     the buffer into which the data is read.
 * @param      off   the start offset of the data.
 * @param      len   the maximum number of bytes read.
 * @return     the total number of bytes read into the buffer, or <code>-1</code>
 *             if there is no more data because the end of the stream
 *             has been reached.
 * @exception IOException  if an I/O error occurs.
 */


	public int read(byte[] b, int off, int len) throws IOException {

		/* Initialisations */

		if (closed) return -1;
		if(handshaking) return 0;
		int ln=0;

		while(len>0){

			if(buffer==null) fillBuffer();

			if(buffer==null){
				return ((ln>0)? ln : -1);
			}

			if(buffer.length - bufferPos <= len){
				int n=buffer.length-bufferPos;
				System.arraycopy(buffer, bufferPos, b, off, n);
				len-=n;
				off+=n;
				ln+=n;
				buffer=null;
				if (ln>0) return ln;
			}
			else{
				System.arraycopy(buffer,bufferPos, b, off, len);
				bufferPos+=len;
				ln+=len;
				len=0;
			}
		}
		return ln;
	}


	/**
 * Called by read(byte[],int,int). It fills the data array of this
 * ReadRecord with the field data of the next application data record in
 * the stream. Hello requests and alerts are handled here; other
 * handshake messages and change_cipher_spec close the connection.
 * @see read(byte[], int, int)
 */

	private void fillBuffer(){

		try {

		/* Initialisations */

		SSLPlaintext pt = readPlaintext();

		if (pt == null) return;

		/* If it is a Handshake message then it may contain either a
			hello request or an unexpected message.
		*/

	 if (pt.type == SSLPlaintext.TYPE_HANDSHAKE){

			/* Case 1 : hello request */

			if (pt.data[0] == ServerHandshake.HELLO_REQUEST){
				socket.performHandshake();
				fillBuffer();
				return;
			}
			else{

			/* Case 2 : Unexpected message recieved */

				socket.close(Alert.UNEXPECTED_MESSAGE);
				throw new IOException(
				"Unexpected message recieved from the server:" +
				" Expecting application data - received Handshake Message " +
				(pt.data[0] & 0xFF));
			}
		}


		/*
		* if this is an Alert message, then ingest it
		*/

		 else if(pt.type == SSLPlaintext.TYPE_ALERT){

			/* Case 1 : Close Notify */

			if(pt.data[1] == Alert.CLOSE_NOTIFY){
				socket.close();
				return;
			}

			/* Case 2 : Fatal alert */

			else {
				Alert alert=new Alert(pt);
				socket.close();
				throw new IOException("Fatal alert recieved from the server: " +
														alert.getDescriptionString());
			}
		}
		else if (pt.type == SSLPlaintext.TYPE_CHANGE_CIPHER_SPEC) {
			socket.close(Alert.UNEXPECTED_MESSAGE);
			throw new IOException("Unexpected change_cipher_spec message");

		}
		else {
			buffer = pt.data;
			bufferPos = 0;
		}

		}
		catch (Throwable t) {
				throw rethrow(t);
		}
	}


/**
 * Reads the next record from the stream. Returns null when the
 * stream is closed or at its end.
 */

	SSLPlaintext readPlaintext(){

		try {

		/* Initialisations */

		if (closed) return null;

		int ntype;

		/* Read the type */

		ntype = in.read();
		if (ntype < 0){
			return null;
		}

		/* In an SSLv2 session, a first byte that is no record type starts an SSLv2 record */

		if ((sesState.protocolVersion == 1) &&
		(ntype < SSLPlaintext.TYPE_CHANGE_CIPHER_SPEC || ntype > 23)
		){

			/* It means that we are reading an sslv2 message */

			return readSslv2(ntype);
		}
		else{

			/* Reads the SSLPlaintext structure */

			SSLPlaintext pt = new SSLPlaintext();
			byte[] head=new byte[5];
			head[0]=(byte)ntype;
			int cumul=1;

			while(!closed && cumul<5){
				int n=in.read(head,cumul,5-cumul);
				if(n<0) return null;
				cumul+=n;
			}

			pt.type = head[0];
			pt.versionMajor = head[1];
			pt.versionMinor = head[2];
			int il = Util.readInt(head, 3, 2);
			cumul=0;

			/* Allocates the data block */

			pt.data = new byte[il];

			/* filling the data block. */

			while(!closed && cumul<il){
				int n=in.read(pt.data,cumul,il-cumul);
				if(n<0) return null;
				cumul+=n;
			}

			/* Decrypts the data and checks its MAC */

			pt.data = decrypt(pt.type, pt.data);

			conState.readSequence+=1;

			return pt;
		}

		}
		catch (Throwable t) {
				throw rethrow(t);
		}
	}

	/**
 * Gets the plaintext data to the MAC algorithm. The result is a plain
 * text data block and then we have to check the authenticity with
 * the MAC added at the end of the data block. Before being passed to
 * the MAC algorithm, the data is decrypted using the symetric cipher
 * algorithm.
 */

	private byte[] decrypt(int type, byte[] content){

		/* Initialisations */

		byte[] plain;
		byte[] plainnomac;
		byte[] mac;
		int maclen;


		try {
			if (cipher == null) {
				plain = content;
			}

			else {
				plain = cipher.crypt(content);
			}

				/* if it is a block cipher then unpad the data block */

				boolean valid = true;

				if(sesState.blockCipher) {
				 int padlen = (plain.length > 0) ? (plain[plain.length-1] & 0xFF) : 0;
				 if (padlen + 1 > plain.length) {
					 valid = false;
					 plainnomac = plain;
				 }
				 else {
					 plainnomac = new byte[plain.length-padlen-1];
					 System.arraycopy(plain, 0, plainnomac, 0,plain.length-padlen-1);
				 }
				}
				else{
					plainnomac = plain;
				}

			/* if there is no MAC then we return the plaintext data block */

				if(sesState.hashType!=0){

				/* else we separate the mac and the text data block from
					the result. */

					 maclen = sesState.macSize;
					 if (maclen < 0 || plainnomac.length < maclen) {
						 socket.close(Alert.BAD_RECORD_MAC);
						 throw new IOException(
						 "A message received from the server is wrongly authenticated.");
					 }
					 mac = new byte[maclen];
					 System.arraycopy(plainnomac, plainnomac.length-maclen, mac, 0,
											maclen);
					 plainnomac = new byte[plainnomac.length-maclen];
					 System.arraycopy(plain, 0, plainnomac, 0, plainnomac.length);

					 byte[] macmac = Util.computeRecordMac(true, sesState, conState, type,plainnomac);

				/* checks if the mac is valid. */

					 int diff;
					 if (macmac != null && macmac.length >= maclen) {
						 diff = 0;
						 for (int i = 0; i < maclen; i += 1) {
							 diff |= mac[i] ^ macmac[i];
						 }
					 }
					 else {
						 diff = 1;
					 }
					 if (diff != 0) {
						 valid = false;
					 }

				}

				if (!valid) {
					socket.close(Alert.BAD_RECORD_MAC);
					throw new IOException(
					"A message received from the server is wrongly authenticated.");
				}
		}

		catch (Throwable t) {
				throw rethrow(t);
		}
		return plainnomac;
		}


/**
 * Analysis of the SSLv2 incoming record according to the
 * specifications
 */
	private SSLPlaintext readSslv2(int head) {

		try {
			SSLPlaintext pt = new SSLPlaintext();
			int il=0, pad=0;
			int hi = head;
			int lo = in.read();
			if ((hi & 0x80) == 0) {
				pad = in.read();
				il = (hi & 0x3F) << 8;
				il += lo;
			}
			else {
				il = (hi & 0x7F) << 8;
				il += lo;
			}
			if (hi == -1 || lo == -1) return null;
			pt.type = 23;
			pt.versionMajor = 2;
			pt.versionMinor = 0;
			pt.data = new byte[il];

			head=0;

			while(!closed && head<il){
				int n=in.read(pt.data,head,il-head);
				if(n<0) return null;
				head+=n;
			}


			pt.data = decryptSslv2(pt.type, pt.data, pad);
			if (handshaking){
			 // Hand shake phase
				if(pt.data[0]==0) pt.type=SSLPlaintext.TYPE_ALERT;
				else pt.type=SSLPlaintext.TYPE_HANDSHAKE;
			}
			conState.readSequence += 1;
			return pt;
		}
		catch (Throwable t) {
				throw rethrow(t);
		}
	}


	/**
 * Decrypts an SSLv2 record, checks its MAC and removes the padding.
 *
 * @param type signifies the type of the message
 * @param content is the data block received from the socket
 * @param pad the number of padding bytes
 */


	private byte[] decryptSslv2(int type, byte[] content, int pad){

		byte[] plain;
		byte[] plainnomac;
		byte[] mac;
		int maclen;

		try {
			if (cipher == null) {
					plain = content;
			} else {

			plain = cipher.crypt(content);
			}

			plainnomac = plain;

			if(sesState.hashType!=0){

				 maclen = sesState.macSize;
				 if (maclen < 0 || plain.length < maclen) {
					 socket.close(Alert.BAD_RECORD_MAC);
					 throw new IOException("A message received from the server is wrongly authenticated.");
				 }
				 mac = new byte[maclen];
				 System.arraycopy(plain, 0, mac, 0, maclen);
				 plainnomac = new byte[plain.length-maclen];
				 System.arraycopy(plain, maclen, plainnomac, 0,
														plain.length-maclen);

				 byte[] macmac = Util.computeMac(true, sesState,
									conState, plainnomac);
				 int diff = 0;
				 if (macmac != null && macmac.length >= maclen) {
					 for (int i = 0; i < maclen; i += 1) {
						 diff |= mac[i] ^ macmac[i];
					 }
				 }
				 else {
					 diff = 1;
				 }
				 if (diff != 0){
					 socket.close(Alert.BAD_RECORD_MAC);
					 throw new IOException("A message received from the server is wrongly authenticated.");
				 }
			}

			if(sesState.blockCipher && pad>0){
			 if (pad > plainnomac.length) {
				 socket.close(Alert.BAD_RECORD_MAC);
				 throw new IOException("A message received from the server is wrongly authenticated.");
			 }
			 byte[] unpadded = new byte[plainnomac.length-pad];
			 System.arraycopy(plainnomac, 0, unpadded, 0,
												plainnomac.length-pad);
			 plainnomac = unpadded;
			}
		}
		catch (Throwable t) {
				throw rethrow(t);
		}
		return plainnomac;
	}


	private static <T extends Throwable> RuntimeException rethrow
																					(Throwable t) throws T {
		throw (T)t;
	}
}
