package ice.ssl;

/**
* The server certificate message used in the SSL handshake protocol.
*/

final class ServerCertificate extends ServerHandshake{

	/**
	* The different possible next messages from the server.
	*/

	private static final int[] next= new int[]{ServerHandshake.SERVER_HELLO_DONE,ServerHandshake.CERTIFICATE_REQUEST,ServerHandshake.SERVER_KEY_EXCHANGE};

/**
* Constructor. Reads the certificate list from the handshake data
* and hands it to the certificate processing.
* @param socket The attached socket.
* @param ss The session state.
* @param cs The connection state.
* @param hs The handshake state.
*/

	ServerCertificate(SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs){

		super(socket,ss,cs,hs);

		byte[] cert=new byte[length-10];
		System.arraycopy(hs.data,hs.offset+6, cert,0,length-10);

		hs.next=next;
		hs.offset+=length-4;

		Util.treatCert(cert,socket,ss,cs,hs);
	}
}
