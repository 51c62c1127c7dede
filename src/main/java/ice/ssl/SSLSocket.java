package ice.ssl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 *  SSLSocket class is the main class that clients have to use for accessing
 *  a secured data stream (using SSL 2.0 or SSL 3.0 protocol). The SSLSocket
 *  class masquerades a standard TCP socket and extends
 *  <CODE>java.net.Socket</CODE>.<BR>
 *  SSLSocket has a static default certificate list allowing clients to save
 *  certificates for sites that have given access in the past.<BR>
 *  SSLSocket has a static default client certificates list.<BR>
 *  SSLSocket also has a blocking certificate event listener which will receive
 *  notification of certificates that were not found in the default certificate list.
 */

public final class SSLSocket extends Socket {

    /** The current version of SSL secure. */
    public static final String VERSION = "1.1f";

    /**
     *  The creation date of the current version of SSL secure, 
     *  truncated to the day.
     */
    public static final String DATE = "17th November 2000";


    static boolean useSecureRandom;

    static {
        // This banner is printed once per class load, before any socket exists.
        System.out.println("ICE Secure " + VERSION + " (" + DATE + ")");
        System.out.println("(c) Acme Labs");
    }

    private static Hashtable sessionCache = new Hashtable();

    private HandshakeState handshake;
    private SessionState session;
    private ConnectionState connection;


    private Socket wrappedSocket;
    //wethher this socket is a wrapper of an existing one (open one)
    private boolean wrapped = false;
    //the host name of the target server (if null then use super.getInetAddress().getHostName)
    private String targetHostName;

    /** SSL protocol version 2.0. */
    public static final int SSL_2_0 = 1;
    /** SSL protocol version 3.0. */
    public static final int SSL_3_0 = 2;
    private static int protocols = SSL_2_0 | SSL_3_0;
    /**
     * This is the highest bit set in protocols, checking 4, then 2, then 1. The default of 1|2
     * gives 2.
     */
    static int preferredVersion = (protocols & 4) != 0 ? 4
	: (protocols & 2) != 0 ? 2 : 1;

    /** Specify that all certificates should be checked against the trusted CA certificates. */
    public final static int ALL_CERTIFICATES = 1;
    /**
     *  Specify that all certificates that have an error should be checked against the trusted CA certificates.
     *  <BR>This is the default setting.
     */
    public final static int ERROR_CERTIFICATES = 2;
    /** Specify that no certificates should be cheked against the trusted CA certificates. */
    public final static int NO_CERTIFICATES = 3;
    private static int certEvents = ERROR_CERTIFICATES;

    /** no encryption and no signature checks. */
    public final static int SSL3_NULL_WITH_NULL_NULL = 0x00;
    /** no encryption. */
    public final static int SSL3_RSA_WITH_NULL_MD5 = 0x01;
    /** no encryption. */
    public final static int SSL3_RSA_WITH_NULL_SHA = 0x02;

    public final static int SSL3_RSA_EXPORT_WITH_IC4_40_MD5 = 0x03;

    public final static int SSL3_RSA_WITH_IC4_128_MD5 = 0x04;
    public final static int SSL3_RSA_WITH_IC4_128_SHA = 0x05;

    public final static int SSL3_RSA_EXPORT_WITH_IC2_CBC_40_MD5 = 0x06;
    public final static int SSL3_RSA_EXPORT_WITH_DES40_CBC_SHA = 0x08;
    //* 56 bit, weak. */
    public final static int SSL3_RSA_WITH_DES_CBC_SHA = 0x09;
    //* 168 bit. */
    public final static int SSL3_RSA_WITH_3DES_EDE_CBC_SHA = 0x0A;

    // Ssl 2.0

    public final static int SSL2_IC4_128_WITH_MD5 =	0x010080;
    public final static int SSL2_IC4_128_EXPORT40_WITH_MD5 = 	0x020080; 

    public final static int SSL2_IC2_128_CBC_WITH_MD5 =	0x030080; 
    public final static int SSL2_IC2_128_CBC_EXPORT40_WITH_MD5 = 	0x040080; 	

    public final static int SSL2_DES_64_CBC_WITH_MD5 =			0x060040;
    public final static int SSL2_DES_192_EDE3_CBC_WITH_MD5 = 	0x0700c0; 

    //List of all the cipher suites implemented.
    private static final int[] supportedCipherSuites = new int[] {
  		SSL3_NULL_WITH_NULL_NULL,
		SSL3_RSA_WITH_NULL_MD5,
   		SSL3_RSA_WITH_NULL_SHA,
   		SSL3_RSA_EXPORT_WITH_IC4_40_MD5,
  		SSL3_RSA_WITH_IC4_128_MD5,
  		SSL3_RSA_WITH_IC4_128_SHA,
  		SSL3_RSA_EXPORT_WITH_IC2_CBC_40_MD5,
		SSL3_RSA_EXPORT_WITH_DES40_CBC_SHA,  
		SSL3_RSA_WITH_DES_CBC_SHA, 
    		SSL3_RSA_WITH_3DES_EDE_CBC_SHA
    };
    private static final int[] supportedCipherSuitesV2 = new int[] {
  	 SSL2_IC4_128_WITH_MD5,
   	 SSL2_IC4_128_EXPORT40_WITH_MD5,
  	 SSL2_IC2_128_CBC_WITH_MD5, 
  	 SSL2_IC2_128_CBC_EXPORT40_WITH_MD5,
     	 SSL2_DES_64_CBC_WITH_MD5,
    	 SSL2_DES_192_EDE3_CBC_WITH_MD5
    };
    

    private static int[] cipherSuites = new int[] {
   		SSL3_RSA_WITH_IC4_128_SHA,
   		SSL3_RSA_WITH_IC4_128_MD5,
		SSL3_RSA_WITH_3DES_EDE_CBC_SHA,
    		SSL3_RSA_WITH_DES_CBC_SHA,
   		SSL3_RSA_EXPORT_WITH_IC4_40_MD5,
  		SSL3_RSA_EXPORT_WITH_IC2_CBC_40_MD5 };


    private static int[] compressionMethods = new int[] {
   		SSL3_NULL_WITH_NULL_NULL };

    private static int[] cipherSuitesV2 = new int[] {
    		SSL2_IC4_128_WITH_MD5,
    	 	SSL2_IC2_128_CBC_WITH_MD5,
    	 	SSL2_DES_192_EDE3_CBC_WITH_MD5,
    	 	SSL2_DES_64_CBC_WITH_MD5, 
    	 	SSL2_IC2_128_CBC_EXPORT40_WITH_MD5,
     	 	SSL2_IC4_128_EXPORT40_WITH_MD5,
	 };
	 

    private InputStream in;
    private OutputStream out;

    private WriteRecord writeRecord;
    private ReadRecord readRecord;
    private boolean closing;

    /**
     * This runs once at class load, so a failed load leaves the empty CA list until
     * setTrustedCACertList is called.
     */
    static ServerCertificateList trustedCACerts = loadDefaultCACertList();
    static ServerCertificateList trustedSiteCerts = new ServerCertificateList();
    static ClientCertificateList clientCerts = new ClientCertificateList();

    private static CertificateListener blockingListener;


    /**
     *  Initialize SSLSocket.
     */
    public static void init() {
      Util.init();
    }  


    /**
     *  Create an SSLSocket which will connect the fist local address in the list
     *  returned by InetAddress.getAllByname(host).
     *  @param host server host
     *  @param port server port
     *  @exception IOException if an I/O error occurs when creating the socket.
     */
    public SSLSocket(String host, int port) 
	throws UnknownHostException, IOException {
      super(host, port);
      Util.init();
    }

    /**
     *  Create an SSLSocket which will connect to the address connected to
     *  by address and port.
     *  @param address server address
     *  @param port server port
     *  @exception IOException if an I/O error occurs when creating the socket.
     */
    public SSLSocket(InetAddress address, int port)
	throws IOException {
      super(address, port);
      Util.init();
    }

    /**
     *  Create an SSLSocket, using a local port that the localAddress is bound to.
     *  @param host server host
     *  @param port server port
     *  @param localAddress local address to bind the socket to
     *  @param localPort  local port to connect to
     *  @exception IOException if an I/O error occurs when creating the socket.
     */
    public SSLSocket(
	String host, int port, InetAddress localAddress, int localPort) 
	throws IOException {
	super(host, port, localAddress, localPort);
	Util.init();
    }

     /**
     *  Create an SSLSocket connect to port on the address, and use specify port for local binding.
     *  @param address server address
     *  @param port server port
     *  @param localAddress local address to bind the socket to
     *  @param localPort  local port to connect to
     *  @exception IOException if an I/O error occurs when creating the socket.
     */
    public SSLSocket(
	InetAddress address, int port, InetAddress localAddress, int localPort) 
	throws IOException {
        super(address, port, localAddress, localPort);
        Util.init();
    }

    /**
     *  Wrap an SSLSocket around an already instantiated socket and enable
     *  SSL communication over it.
     *  @param socket the socket to wrap the SSLSocket around
     *  @param host the host name of the server 
     *  @exception IOException if an I/O error occurs when creating the socket.
     */
    public SSLSocket(Socket socket, String host) 
	throws IOException {
	wrappedSocket = socket;
	//no need to call super(): the Socket object is already instantiated
	wrapped = true;//the raw socket is a Socket already connected to the server.
	// The host name is kept because the base Socket has no address of its own to name the server.
	targetHostName = host;	
      	Util.init();
    }

    private void construct() throws IOException {	
	if (wrapped) {
	    in = wrappedSocket.getInputStream();
	    out = wrappedSocket.getOutputStream();
	}
	else {
	    in = super.getInputStream();
	    out = super.getOutputStream();
	}
        // The record layers start with empty states. performHandshake then fills in the version,
        // and later the keys.
        writeRecord = new WriteRecord(out, new SessionState(),
				      new ConnectionState());
	readRecord = new ReadRecord(in, new SessionState(),
				    new ConnectionState(), this);
	performHandshake();
    }

    /**
     * Perform handshake for underlying socket to set connection
     * and other parameters eg: version, cipher, etc
     *
     */
    void performHandshake() throws IOException {
        SSLPlaintext record;
        boolean supported;

        // Cached sessions are keyed by remote address only, so connections to different ports of
        // one host share an entry.
        session = (SessionState) sessionCache.get(this.getInetAddress());
        // A cached session is reused only while its cipher suite is still in one of the current
        // lists and its version is still enabled. Otherwise a fresh session is started.
        if (session != null) {
    	    supported = false;
            for (int i = 0; !supported && i < cipherSuites.length; i++) {
                if (session.cipherSuite == cipherSuites[i])
    	            supported = true;
            }
            for (int i = 0; !supported && i < cipherSuitesV2.length; i++) {
                if (session.cipherSuite == cipherSuitesV2[i])
    	            supported = true;
            }
            if ((session.protocolVersion & protocols) == 0)
    	        supported = false;
    	    if (!supported) {
                session = null;
            }
        }

        if (session == null)
    	    session = new SessionState();

        handshake = new HandshakeState();
        connection = new ConnectionState();

        writeRecord.setHandshake(true);
        readRecord.setHandshake(true);
        // A non-empty session id means resumption, so the cached version picks the hello format.
        // For a fresh session the lowest enabled version bit decides: 1 sends a V2 hello, 2 an SSL
        // 3 hello, otherwise 4.
        if (session.sessionId.length > 0) {
    	    writeRecord.getSessionState().protocolVersion = session.protocolVersion;
    	    readRecord.getSessionState().protocolVersion = session.protocolVersion;
            if (session.protocolVersion == 1) {
                sendV2ClientHello();
            } else {
    	        sendClientHello();
            }
	} else if ((protocols & 1) != 0) {
    	    session.protocolVersion = 1;
    	    writeRecord.getSessionState().protocolVersion = 1;
    	    readRecord.getSessionState().protocolVersion = 1;
            sendV2ClientHello();
	} else if ((protocols & 2) != 0) {
    	    session.protocolVersion = 2;
    	    writeRecord.getSessionState().protocolVersion = 2;
    	    readRecord.getSessionState().protocolVersion = 2;
    	    sendClientHello();
        } else {
    	    session.protocolVersion = 4;
    	    writeRecord.getSessionState().protocolVersion = 4;
    	    readRecord.getSessionState().protocolVersion = 4;
    	    sendClientHello();
    	}

	record = readRecord.readPlaintext();
	if(record==null){
	    close();
	    throw new IOException("Server is not responding, it might not support the current protocol. Missing ServerHello.");
	}
	handshake.data = record.data;
	checkHandshakeRecord(record);

	// Replies with a major version below 2 are rejected before any version matching.
	if (record.versionMajor < 2) {
	    close();
	    throw new IOException("Server implements a too old SSL version: " + 
                record.versionMajor + "." + record.versionMinor);
        }

        // A server answering with major version 2 is only acceptable while SSL_2_0 is enabled.
        if (record.versionMajor == 2 && (protocols & 1) == 0) {
	    close(Alert.HANDSHAKE_FAILURE);
	    throw new IOException("Server uses a disabled SSL version: " + 
                record.versionMajor + "." + record.versionMinor);
        }

    	// This branch continues with the SSL 3 style handshake unless only protocol 1 is preferred
    	// or the server replied with major version 2. Those cases go through handshakeV2.
    	if (preferredVersion != 1 && record.versionMajor != 2) {
            if (record.versionMajor == 3 && record.versionMinor == 0 &&
                (protocols & 2) == 0) {
		close(Alert.HANDSHAKE_FAILURE);
		throw new IOException("Server uses a disabled SSL version: " + 
                    record.versionMajor + "." + record.versionMinor);
            }
	    // A V2 hello carries a challenge that can be shorter than 32 bytes, while the SSL 3 key
	    // derivation uses a 32-byte client random. It is left-padded with zeros, so a 16-byte
	    // challenge lands in bytes 16 to 31 and bytes 0 to 15 stay zero.
	    if (connection.clientRandom.length < 32) {
		byte[] random = new byte[32];
		for (int i = 0; i < connection.clientRandom.length; i++) {
		    random[i + 32 - connection.clientRandom.length] = 
			connection.clientRandom[i];
		}
		connection.clientRandom = random;
	    }
    	    // A 3.0 reply, or a preference of 2, settles on version 2. Only a preference of 4 with
    	    // a reply of 3.1 or higher settles on 4.
    	    if (preferredVersion == 2 ||
		(record.versionMajor == 3 && record.versionMinor == 0)) {
    	        session.protocolVersion = 2;
    	        writeRecord.getSessionState().protocolVersion = 2;
    	        readRecord.getSessionState().protocolVersion = 2;
		continueHandshake();
                return;
    	    } else if (preferredVersion == 4 &&
		record.versionMajor >= 3 && record.versionMinor >= 1) {
    	        session.protocolVersion = 4;
    	        writeRecord.getSessionState().protocolVersion = 4;
    	        readRecord.getSessionState().protocolVersion = 4;
		continueHandshake();
                return;
    	    } else {
		close(Alert.HANDSHAKE_FAILURE);			
		throw new InternalError("Cannot match server version(" + 
		    record.versionMajor + "." + record.versionMinor + ") with client version (" + protocols + ")"
		    +"\n" + "Please send a bug report to support@acme.example");
            }
	} else {
	    session.protocolVersion = 1;
	    writeRecord.getSessionState().protocolVersion = 1;
	    readRecord.getSessionState().protocolVersion = 1;
	    handshakeV2();
            return;
    	}
    }

    private void checkHandshakeRecord(SSLPlaintext record) throws IOException {
        Alert alert;

    	if (record.type == SSLPlaintext.TYPE_ALERT) {
            alert = new Alert(record);
            close();
            throw new IOException("Fatal alert received from the server: " +
                alert.getDescriptionString());
        } else if (record.type != SSLPlaintext.TYPE_HANDSHAKE) {
            close(Alert.UNEXPECTED_MESSAGE);
            throw new IOException("Unexpected message received from the server: " +
                "Expecting handshake message - received " +
                record.type);
        }
    }

    private void sendClientHello() throws IOException {
        ClientHello clientHello;
        byte[] data;

        clientHello = new ClientHello(session, connection, cipherSuites,
                compressionMethods);
        data = clientHello.toByteArray();
        //Noch to be fixed, suppose there is no fragmentation
        writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
        handshake.messages.write(data);
    }

    private void sendV2ClientHello() throws IOException {
        V2ClientHello clientHello;
        byte[] data;
        int[] suites = null;

        // With only SSL_2_0 enabled, only V2 suites are offered. Otherwise the SSL 3 suites are
        // appended after them, so a server of the later version can still pick one of its own.
        if (protocols == SSL_2_0) {
	    suites = cipherSuitesV2;
    	} else {
    	    suites = Util.concat(cipherSuitesV2, cipherSuites);
        }
        clientHello = new V2ClientHello(session, connection, suites);
        data = clientHello.toByteArray();
        //Noch to be fixed, suppose there is no fragmentation
        writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
        handshake.messages.write(data);
    }

    //Continue with a full handshake
    private void continueHandshake() throws IOException {
        int headerSize;
        ClientCertificate clientCertificate;
        CertificateVerify specificCertificateVerify;
        ClientKeyExchange clientKeyExchange;
        SSLPlaintext record;
        byte[] data;
        ClientFinished clientFinished;
        boolean clientFinishedSent = false;
        ServerHandshake serverHandshake;

        handshake.next = new int[1];
        handshake.next[0] = SSLPlaintext.TYPE_SERVER_HELLO;
        serverHandshake = null;
        while (handshake.next.length > 0 &&
            handshake.next[0] != -1) {
            // read more records until the next handshake message is complete
    	    headerSize = 4;
            // Each handshake message has a 4-byte header, a type byte followed by a 3-byte length.
            // For example, a length of 0x000150 (336) needs 340 bytes from offset before the
            // message can be parsed.
            if (handshake.offset + headerSize <= handshake.data.length) {
                headerSize = Math.max(headerSize, headerSize +
                    Util.readInt(handshake.data, handshake.offset + 1, 3));
            }
            // Only one record is appended per pass, and a message may span several records.
            if (handshake.offset + headerSize > handshake.data.length) {
                record = readRecord.readPlaintext();
                if (record == null) {
		    close(Alert.HANDSHAKE_FAILURE);
	            throw new IOException("Server is not responding (protocol error ?). Missing ServerHandshake.");	
                }
                checkHandshakeRecord(record);
    	        data = new byte[handshake.data.length + record.data.length];
    	        System.arraycopy(handshake.data, 0, data, 0, handshake.data.length);
    	        System.arraycopy(record.data, 0, data, handshake.data.length, record.data.length);
               handshake.data = data;
            }
            try{ 
				serverHandshake = ServerHandshake.processMessage(this, 
	            session, connection, handshake);
			}catch(IOException e){
				close(Alert.UNEXPECTED_MESSAGE);
				throw e;
			}
        }

	// An empty next list means the server finished its flight, so the client sends its messages
	// first. If the loop instead ended on -1, nothing is written here. Keys are then computed
	// after the server's ChangeCipherSpec, and the client's ChangeCipherSpec and Finished follow
	// the server's Finished.
	if(handshake.next.length==0){
            if (handshake.certificateRequested) {
                // Under protocolVersion 2, a certificate request with no client certificate is
                // answered with a NO_CERTIFICATE warning alert instead of a certificate message.
                if (session.protocolVersion == 2 && handshake.clientCertificate == null) {
                    Alert alert = new Alert(Alert.WARNING, Alert.NO_CERTIFICATE);
                    writeRecord.write(SSLPlaintext.TYPE_ALERT, alert.toByteArray());
                } else {
        	        clientCertificate = new ClientCertificate(session, connection,
                            handshake);
            	    data = clientCertificate.toByteArray();
            	    writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
                    handshake.messages.write(data);
                }
    	    }
            clientKeyExchange = new ClientKeyExchange(session, connection, handshake);
    	    data = clientKeyExchange.toByteArray();
            writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
            handshake.messages.write(data);

    	    this.computeKeys(session, connection, handshake);
            // CertificateVerify is sent only when a certificate was requested and one is actually
            // available.
            if (handshake.certificateRequested && handshake.clientCertificate != null) {
    	        specificCertificateVerify = new CertificateVerify(session, connection, handshake);
            	data = specificCertificateVerify.toByteArray();
            	writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
                handshake.messages.write(data);
            }
            data = new byte[1];
            data[0] = SSLPlaintext.ChangeCipherSpec.TYPE_CHANGE_CIPHER_SPEC;
            // ChangeCipherSpec still goes out under the old state. Only after it is written is the
            // write side switched to the new keys with its sequence reset to 0, so Finished is the
            // first record protected by them.
            writeRecord.write(SSLPlaintext.TYPE_CHANGE_CIPHER_SPEC, data);
            writeRecord.setStates(connection, session);
            connection.writeSequence = 0;
            clientFinishedSent = true;
            clientFinished = new ClientFinished(session, connection, handshake);
            data = clientFinished.toByteArray();
            writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
            // The client Finished is added to the transcript because the server's Finished, read
            // below, covers it.
            handshake.messages.write(data);

	    writeRecord.setHandshake(false);
        }

        record = readRecord.readPlaintext();
	if(record==null){
	    close();
	    throw new IOException("Server is not responding (protocol error ?). Missing ChangeCipherSpec.");
	}
        if (record.type == SSLPlaintext.TYPE_ALERT) {
	    Alert alert = new Alert(record);
            close();
            throw new IOException("Fatal alert received from the server: " +
		alert.getDescriptionString());
        }
        if (record.type != SSLPlaintext.TYPE_CHANGE_CIPHER_SPEC) {
	    close(Alert.UNEXPECTED_MESSAGE);
            throw new IOException("Unexpected message received from the server: " +
                "Expecting Change Cipher Spec - received " + record.type);
	}
        if (record.data.length != 1 &&
    		record.data[0] != SSLPlaintext.ChangeCipherSpec.TYPE_CHANGE_CIPHER_SPEC) {
            close(Alert.ILLEGAL_PARAMETER);
			throw new IOException("error in change_cipher_spec message body");
	}

        if (!clientFinishedSent) {
    	    this.computeKeys(session, connection, handshake);
        }

        // The read side switches to the new keys only after the server's ChangeCipherSpec has
        // arrived under the old state.
        readRecord.setStates(connection, session);
        connection.readSequence = 0;

        handshake.next = new int[1];
        handshake.next[0] = SSLPlaintext.TYPE_CHANGE_CIPHER_SPEC;
	    
	headerSize = 4;
        if (handshake.offset + headerSize <= handshake.data.length) {
            headerSize = Math.max(headerSize, headerSize +
                Util.readInt(handshake.data, handshake.offset + 1, 3));
        }
        if (handshake.offset + headerSize > handshake.data.length) {
            record = readRecord.readPlaintext();
	    if(record==null){
		close(Alert.HANDSHAKE_FAILURE);
                throw new IOException("Server is not responding (protocol error ?). Missing Server Finished.");
	    }
            checkHandshakeRecord(record);
	     
            data = new byte[handshake.data.length + record.data.length];
            System.arraycopy(handshake.data, 0, data, 0, handshake.data.length);
            System.arraycopy(record.data, 0, data, handshake.data.length,
	     	record.data.length);
            handshake.data = data;
        }
        try {
	    serverHandshake = ServerHandshake.processMessage(this, session, 
	          connection, handshake);
		}  catch(IOException e){
			close(Alert.UNEXPECTED_MESSAGE);
			throw e;
		}
        if (!((ServerFinished) serverHandshake).verified()) {
            close(Alert.HANDSHAKE_FAILURE);
            throw new IOException("Server failed to send valid verification data.");
        }
        readRecord.setHandshake(false);

        if (!clientFinishedSent) {
            data = new byte[1];
            data[0] = SSLPlaintext.ChangeCipherSpec.TYPE_CHANGE_CIPHER_SPEC;
            writeRecord.write(SSLPlaintext.TYPE_CHANGE_CIPHER_SPEC, data);
            writeRecord.setStates(connection, session);
            connection.writeSequence = 0;
            clientFinished = new ClientFinished(session, connection, handshake);
            data = clientFinished.toByteArray();
            writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
	    writeRecord.setHandshake(false);
        }

    	// Only sessions with a non-empty id are marked resumable, and finishHandshake caches only
    	// those.
    	session.resumable = session.sessionId.length != 0;
    
    	finishHandshake(session, connection, handshake);
    }

    private void computeKeys(SessionState session,
			     ConnectionState connection,
			     HandshakeState handshake) {
    	int keyLength;
    	byte[] keyBlock;
    	byte[] iterator;
    	byte[] inner;
    	MessageDigest outerDigest = null;
    	MessageDigest innerDigest = null;

    	//key_block = MD5(master_secret + SHA('A' + master_secret + ServerHello.random + ClientHello.random)) +
    	//            MD5(master_secret + SHA('BB' + master_secret + ServerHello.random + ClientHello.random)) +
    	//            MD5(master_secret + SHA('CCC' + master_secret + ServerHello.random + ClientHello.random)) +[...]

    	//key_block = PRF(SecurityParameters.master_secret,
    	//          "key expansion",
    	//          SecurityParameters.server_random +
    	//          SecurityParameters.client_random);

    	keyLength = 2 * session.macSize + 2 * session.keyMaterialSize + 2 * session.ivSize;

	try {
	    outerDigest = MessageDigest.getInstance("MD5");
	    innerDigest = MessageDigest.getInstance("SHA");
	} catch (NoSuchAlgorithmException nsae) {
	    throw new SecurityException("Algorithm not found : " +
				        (outerDigest == null ? "MD5" : "SHA") +
				        " digest");
	}
    
    	// For protocolVersion 2 the key block is built in rounds of 16 bytes. Round i hashes the
    	// letter 'A'+i repeated i+1 times, so "A", "BB", "CCC" and so on. SHA runs over that
    	// string, the master secret, server random and client random, and MD5 runs over the master
    	// secret and that SHA result.
    	if (session.protocolVersion == 2) {
            //construct iterator
            int length = ((keyLength - 1) / 16) + 1;
            // The block is rounded up to whole 16-byte rounds. For example, macSize 20,
            // keyMaterialSize 16 and ivSize 0 give keyLength 72, so (71/16)+1 = 5 rounds and 80
            // bytes, of which the last 8 are unused.
            keyBlock = new byte[length * 16];
            for (int i = 0; i < length; i++) {
                iterator = new byte[i + 1];
                for (int j = 0; j < i + 1; j++) {
                    iterator[j] = (byte) ('A' + i);
                }
          
		//calculate inner of key_block
                innerDigest.reset();
		innerDigest.update(iterator);
		innerDigest.update(session.masterSecret);
		innerDigest.update(connection.serverRandom);
		innerDigest.update(connection.clientRandom);
	    
		inner = innerDigest.digest();
		//calculate key_block
		outerDigest.reset();
		outerDigest.update(session.masterSecret);
		outerDigest.update(inner);
	    
		System.arraycopy(outerDigest.digest(), 0, keyBlock, 16 * i, 16);
            }
	} else {
            keyBlock = Util.prf(keyLength, session.masterSecret, "key expansion",
			    Util.concat(connection.serverRandom, connection.clientRandom));
    	}

      	connection.clientMacSecret = new byte[session.macSize];
    	connection.serverMacSecret = new byte[session.macSize];
    	connection.clientWriteKey = new byte[session.keyMaterialSize];
    	connection.serverWriteKey = new byte[session.keyMaterialSize];
    	session.clientWriteIV = new byte[session.ivSize];
    	session.serverWriteIV = new byte[session.ivSize];

    	//Split client mac secret, server mac secret, client write key,
        //   server write key, client IV, and server IV.
        int offset = 0;
    	// The block is split in a fixed order: client MAC, server MAC, client key, server key,
    	// client IV, server IV. With the sizes 20/16/0 above, the offsets are 0, 20, 40, 56 and
    	// 72.
    	System.arraycopy(keyBlock, offset, connection.clientMacSecret,
    		  	0, session.macSize);
        offset += session.macSize;
        System.arraycopy(keyBlock, offset, connection.serverMacSecret,
    		   	0, session.macSize);
        offset += session.macSize;
        System.arraycopy(keyBlock, offset, connection.clientWriteKey,
    		   	0, session.keyMaterialSize);
        offset += session.keyMaterialSize;
        System.arraycopy(keyBlock, offset, connection.serverWriteKey,
    		   	0, session.keyMaterialSize);
        offset += session.keyMaterialSize;
    	System.arraycopy(keyBlock, offset, session.clientWriteIV,
		   	0, session.ivSize);
        offset += session.ivSize;
    	System.arraycopy(keyBlock, offset, session.serverWriteIV,
		   	0, session.ivSize);

    	// For export suites under protocolVersion 2, each final write key is the first keySize
    	// bytes of MD5(write key + randoms). The client key puts the client random first, and the
    	// server key puts the server random first. The IVs come from the two randoms alone, again
    	// in opposite orders.
    	if (session.exportable && session.protocolVersion == 2) {
        //The client write key is generated from the client write export key by
        //   calculating MD5(client_write_key + ClientHello.random + ServerHello.random).
    	    //rebuild export keys
	    outerDigest.reset();
	    outerDigest.update(connection.clientWriteKey);
	    outerDigest.update(connection.clientRandom);
	    outerDigest.update(connection.serverRandom);
	    keyBlock = outerDigest.digest();
	    connection.clientWriteKey = new byte[session.keySize];
	    System.arraycopy(keyBlock, 0, connection.clientWriteKey, 0,
		    session.keySize);
	    outerDigest.reset();
	    outerDigest.update(connection.serverWriteKey);
	    outerDigest.update(connection.serverRandom);
	    outerDigest.update(connection.clientRandom);
	    keyBlock = outerDigest.digest();
	    connection.serverWriteKey = new byte[session.keySize];
	    System.arraycopy(keyBlock, 0, connection.serverWriteKey, 0,
		    session.keySize);
	    //rebuild export ivs
            outerDigest.reset();
            outerDigest.update(connection.clientRandom);
            outerDigest.update(connection.serverRandom);
            System.arraycopy(outerDigest.digest(), 0, session.clientWriteIV,
                    0, session.ivSize);
            outerDigest.reset();
            outerDigest.update(connection.serverRandom);
            outerDigest.update(connection.clientRandom);
            System.arraycopy(outerDigest.digest(), 0, session.serverWriteIV,
                    0, session.ivSize);
      	} else if (session.exportable) {
            //rebuild export keys
       	    connection.clientWriteKey = Util.prf(session.keySize,
       	        connection.clientWriteKey, "client write key",
                Util.concat(connection.clientRandom, connection.serverRandom));
    	    connection.serverWriteKey = Util.prf(session.keySize,
    	        connection.serverWriteKey, "server write key",
                Util.concat(connection.clientRandom, connection.serverRandom));
            //rebuild export ivs
            keyBlock = Util.prf(session.ivSize * 2, new byte[0], "IV block",
                Util.concat(connection.clientRandom, connection.serverRandom));
    	    System.arraycopy(keyBlock, 0, session.clientWriteIV, 0, session.ivSize);
    	    System.arraycopy(keyBlock, session.ivSize, session.serverWriteIV, 0, session.ivSize);
	}
    }

    private void handshakeV2() throws IOException {
        byte[] data;
        V2ClientMasterKey clientMasterKey;
        V2ClientFinished clientFinished;
        SSLPlaintext record;

        // A full exchange needs a client master key. A resumed one skips it and reuses the cached
        // master secret.
        if (! (new V2ServerHello(this, session, connection, handshake)).isResumed()) {
    	    clientMasterKey = new V2ClientMasterKey(session, connection, handshake);
    	    data = clientMasterKey.toByteArray();
    	    writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
            handshake.messages.write(data);
	}

        computeV2Keys(session, connection, handshake);
        // The write side is switched before the client Finished, so that message goes out already
        // encrypted.
        writeRecord.setStates(connection, session);
        clientFinished = new V2ClientFinished(session, connection, handshake);
        data = clientFinished.toByteArray();
        writeRecord.write(SSLPlaintext.TYPE_HANDSHAKE, data);
	writeRecord.setHandshake(false);
        readRecord.setStates(connection, session);

        record = readRecord.readPlaintext();
	if(record==null){
	    throw new IOException("Server is not responding (protocol error ?). Missing V2ServerVerify.");
	}
        if (record.type == SSLPlaintext.TYPE_ALERT) {
	    Alert alert = new Alert(record);
            close();
            throw new IOException("Fatal alert received from the server: " +
		alert.getDescriptionString());
        }
        // In a V2 record the first data byte is the message type. The server verify message must
        // echo the client challenge byte for byte from index 1.
        if (record.data[0] != ServerHandshake.V2_SERVER_VERIFY) {
            close(Alert.UNEXPECTED_MESSAGE);
            throw new IOException("Unexpected message received from the server: " +
                "Expecting Server Verifiy - received " + (record.data[0] & 0xFF));
        }
        int i = 0;
        while (i < connection.clientRandom.length && record.data[i + 1] == connection.clientRandom[i])
            i++;
        if (i < connection.clientRandom.length) {
    	    close(Alert.HANDSHAKE_FAILURE);
            throw new IOException("Bad server encryption");
        }

        record = readRecord.readPlaintext();
	if(record==null){
	    throw new IOException("Server is not responding (protocol error ?). Missing V2ServerHandshake.");
	}
        if (record.type == SSLPlaintext.TYPE_ALERT) {
	    Alert alert = new Alert(record);
            close();
            throw new IOException("Fatal alert received from the server: " +
		alert.getDescriptionString());
        }
        if (record.type != SSLPlaintext.TYPE_HANDSHAKE ||
    		record.data[0] != ServerHandshake.V2_SERVER_FINISHED) {
            close(Alert.UNEXPECTED_MESSAGE);
            throw new IOException("Unexpected message received from the server: " +
                "Expecting Server Finished - received " + (record.data[0] & 0xFF));
        }
    	// Everything after the type byte of the server finished message is the session id. An
    	// empty id leaves the session non-resumable.
    	session.sessionId = new byte[record.data.length - 1];
    	System.arraycopy(record.data, 1, session.sessionId, 0, record.data.length - 1);
    	session.resumable = session.sessionId.length > 0;
    	readRecord.setHandshake(false);
    	finishHandshake(session, connection, handshake);
    }

    private void computeV2Keys(SessionState session,
			       ConnectionState connection,
			       HandshakeState handshake) {
        int length = 2;
        MessageDigest    innerDigest = null;

	try {
	    innerDigest = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException nsae) {
	    throw new SecurityException("Algorithm not found : " +
				        (innerDigest == null ? "MD5" : "SHA") +
                                        " digest");
	}

        if (session.cipherType == 3) {
            length = 1;
        } else if (session.cipherType == 4) {
            length = 3;
	}
	// The identifier is the ASCII digit '0', then '1', then '2'. The length set above decides how
	// many hashes are made: 1, 2 or 3.
	byte[] keyIdentifier = new byte[1];
        keyIdentifier[0] = '0';
	byte[] hash1 = new byte[0];
	byte[] hash2 = new byte[0];
	byte[] hash3 = new byte[0];
	
	 innerDigest.reset();
	 innerDigest.update(session.masterSecret);
	 innerDigest.update(keyIdentifier);
	 innerDigest.update(connection.clientRandom);
	 innerDigest.update(connection.serverRandom);
	 
	 hash1 = innerDigest.digest();
	 if (length > 1) {
	     keyIdentifier[0] = '1';
	     innerDigest.reset();
	     innerDigest.update(session.masterSecret);
	     innerDigest.update(keyIdentifier);
	     innerDigest.update(connection.clientRandom);
	     innerDigest.update(connection.serverRandom);
	     hash2 = innerDigest.digest();
	     if (length > 2) {
	     keyIdentifier[0] = '2';
	     innerDigest.reset();
	     innerDigest.update(session.masterSecret);
	     innerDigest.update(keyIdentifier);
	     innerDigest.update(connection.clientRandom);
	     innerDigest.update(connection.serverRandom);
	     hash3 = innerDigest.digest();
	     }
	}

        // When cipherType is 3, one 16-byte hash is shared: the server key takes the first keySize
        // bytes and the client key the next keySize. This needs keySize of at most 8.
        if (session.cipherType == 3) {
                connection.serverWriteKey = new byte[session.keySize];
                connection.clientWriteKey = new byte[session.keySize];
                System.arraycopy(hash1, 0, connection.serverWriteKey, 0, session.keySize);
                System.arraycopy(hash1, session.keySize, connection.clientWriteKey, 0,
                    session.keySize);
        } else if (session.cipherType == 4) {
            connection.serverWriteKey = new byte[session.keySize];
            connection.clientWriteKey = new byte[session.keySize];
            System.arraycopy(hash1, 0, connection.serverWriteKey, 0, 16);
            System.arraycopy(hash2, 0, connection.serverWriteKey, 16, 8);
	    System.arraycopy(hash2, 8, connection.clientWriteKey, 0, 8);
	    System.arraycopy(hash3, 0, connection.clientWriteKey, 8, 16);
        } else {
	    connection.serverWriteKey = hash1;
	    connection.clientWriteKey = hash2;
	}
    }

   //Certificates are verified if necessary, and if they are no errors, the session will be cached.
    private void finishHandshake(SessionState session,
    	ConnectionState connection, HandshakeState handshake) throws IOException {
        CertificateEvent certEvent = handshake.certificateEvent;

        if (certEvent == null) {
    	    if (session.resumable) {
    		sessionCache.put(this.getInetAddress(), session);
    	    }
    	    return;
        }  else {
            if (certEvents == NO_CERTIFICATES) {
        	if (!certEvent.isVerified()) {
                    close(Alert.BAD_CERTIFICATE);
                    throw new IOException(certEvent.getErrors()[0].getMessage());
        	}

        	if (session.resumable)
        	    sessionCache.put(this.getInetAddress(), session);
        	return;
            } else if (certEvents == ERROR_CERTIFICATES) {
        	if (certEvent.isVerified()) {
        	    if (session.resumable) {
        		sessionCache.put(this.getInetAddress(), session);
                    }
        	    return;
                }
    	    }

            // A rejection by the listener closes the socket with BAD_CERTIFICATE but returns
            // without throwing, and the session is not cached.
            if (!acceptCertificate(certEvent)) {
                close(Alert.BAD_CERTIFICATE);
                return;
            }

            if (session.resumable) {
                sessionCache.put(this.getInetAddress(), session);
            }
        }
    }

    public InetAddress getInetAddress() {
        // A wrapped socket delegates here because the base Socket was never connected. The session
        // cache key is taken from this method.
        if (wrapped) {
            return wrappedSocket.getInetAddress();
        } else {
            return super.getInetAddress();
        }
    }

    /**
     *  Returns the host name to use to target this socket when loading and saving client certs in ssl3
     *
     */
    public String getTargetHostName() {
      //if targetHostName not null then return it 
      //   targetHostName will be not null if the socket was wrapped
      // else return the host name of this socket address (getInetAdress().getHostName())
      return (targetHostName != null) ? targetHostName : getInetAddress().getHostName();
    }

    /**
     *  Returns an input stream for this socket.
     */
    public InputStream getInputStream() throws IOException {
	// The first request for either stream builds the record layers and runs the whole handshake.
	// Both getters test out, which construct sets.
	if (out == null) {
	    construct();
	}
        return readRecord;
    }

    /**
     *  Returns an output stream for this socket.
     */
    public OutputStream getOutputStream() throws IOException {
	if (out == null) {
	    construct();
	}
        return writeRecord;
    }

    /**
     *  Closes this socket.
     */
    public void close() throws IOException {
        // A SocketException here means the streams were already closed, so a second close is
        // silent.
        try {
	    close(Alert.CLOSE_NOTIFY);
        } catch(SocketException e){
	    //the write record and socket have been closed
	    //the user should change his code and not close 
			// an socket twice
        }
    }

    /**
     * The closing flag makes close run once, so any re-entry returns immediately.
     */
    void close(int reason) throws IOException {
	// On Java 17, closing the socket's own streams closes the socket, which comes back here
	if (closing)
	    return;
	closing = true;
	if (writeRecord != null) {
            // Only CLOSE_NOTIFY is sent at warning level; every other reason is sent as a fatal
            // alert.
            Alert alert = new Alert(reason == Alert.CLOSE_NOTIFY ? Alert.WARNING : Alert.FATAL, reason);
            try {
                // SSL 2.0 has no alerts
                if (writeRecord.getSessionState().protocolVersion != 1)
                    writeRecord.write(SSLPlaintext.TYPE_ALERT, alert.toByteArray());
				writeRecord.flush();
			}
			catch (IOException e){
				//ignore this socket is already closing
			}
	    // The record layers are closed before the raw streams, and the base socket is closed last.
	    writeRecord.close();
	}

	if (readRecord != null) {
    	    readRecord.close();
        }
    	if (in != null) {
    	    in.close();
	}
    	if (out != null) {
    	    out.close();
	}
	super.close(); 
    }

    /**
     * Set the current list of SSL 3 cipher suites available for use. If at least one
     * of the suite is unsupported an <tt>IllegalArgumentException</tt> is thrown
     * and the previous list remains unchanged. The default list is:
     * <ol>
     * <li>SSL3_RSA_WITH_IC4_128_SHA
     * <li>SSL3_RSA_WITH_IC4_128_MD5
     * <li>SSL3_RSA_WITH_3DES_EDE_CBC_SHA
     * <li>SSL3_RSA_WITH_DES_CBC_SHA
     * <li>SSL3_RSA_EXPORT_WITH_IC4_40_MD5
     * <li>SSL3_RSA_EXPORT_WITH_IC2_CBC_40_MD5
     * </ol>
     */
    public static void setCipherSuiteList(int[] ids)
									throws IllegalArgumentException {
        // Every id is checked before anything is assigned, so a rejected call leaves the old list
        // in place. A null array throws before any check, while an empty array or duplicate ids
        // are accepted.
        for (int i = 0; i < ids.length; i++) {
    	    boolean supported = false;
    	    for (int j = 0; j < supportedCipherSuites.length; j++) {
                if (ids[i] == supportedCipherSuites[j]) {
                    supported = true;
		    break;
            }
    	    }
    	    if (!supported)
    	        throw new IllegalArgumentException("Cipher " + ids[i] + " is not supported");
        }
    	// A copy is stored, so later changes to the caller's array have no effect.
    	cipherSuites = ids.clone();
    }

    /**
     * Returns the current list of SSL 3 suites available for use. The default list is:<tt>
     * <ol>
     * <li>SSL3_RSA_WITH_IC4_128_SHA
     * <li>SSL3_RSA_WITH_IC4_128_MD5
     * <li>SSL3_RSA_WITH_3DES_EDE_CBC_SHA
     * <li>SSL3_RSA_WITH_DES_CBC_SHA
     * <li>SSL3_RSA_EXPORT_WITH_IC4_40_MD5
     * <li>SSL3_RSA_EXPORT_WITH_IC2_CBC_40_MD5
     * </ol>
     */
    public static int[] getCipherSuiteList() {
        return cipherSuites.clone();
    }

    /**
     * Returns all the available SSL 3 cipher suites currently supported by secure.
     */
    public static int[] getSupportedCipherSuiteList() {
        return supportedCipherSuites.clone();
    }

    /**
     * Set the current list of SSL 2 cipher suites available for use. If at least one
     * of the suite is unsupported an <tt>IllegalArgumentException</tt> is thrown
     * and the previous list remains unchanged. The default list is:
     * <ol>
     * <li>SSL2_IC4_128_WITH_MD5
     * <li>SSL2_IC2_128_CBC_WITH_MD5
     * <li>SSL2_DES_192_EDE3_CBC_WITH_MD5
     * <li>SSL2_DES_64_CBC_WITH_MD5
     * <li>SSL2_IC2_128_CBC_EXPORT40_WITH_MD5
     * <li>SSL2_IC4_128_EXPORT40_WITH_MD5
     * </ol>
     */

    public static void setCipherSuiteListV2(int[] ids)
									throws IllegalArgumentException {
        // Every id is checked before assignment, so a rejected call leaves the old V2 list
        // unchanged.
        for (int i = 0; i < ids.length; i++) {
    	    boolean supported = false;
    	    for (int j = 0; j < supportedCipherSuitesV2.length; j++) {
                if (ids[i] == supportedCipherSuitesV2[j]) {
                    supported = true;
		    break;
            }
    	    }
    	    if (!supported)
    	        throw new IllegalArgumentException("Cipher " + ids[i] + " is not supported");
        }      

	 cipherSuitesV2 = ids.clone();
    }

    /**
     * Returns the current list of SSL 2 suites available for use. The default list is:<tt>
     * <ol>
     * <li>SSL2_IC4_128_WITH_MD5
     * <li>SSL2_IC2_128_CBC_WITH_MD5
     * <li>SSL2_DES_192_EDE3_CBC_WITH_MD5
     * <li>SSL2_DES_64_CBC_WITH_MD5
     * <li>SSL2_IC2_128_CBC_EXPORT40_WITH_MD5
     * <li>SSL2_IC4_128_EXPORT40_WITH_MD5
     * </ol>
     */
    public static int[] getCipherSuiteListV2() {
        return cipherSuitesV2.clone();
    }

    /**
     * Returns all the available SSL 2 cipher suites currently supported by secure.
     */

    public static int[] getSupportedCipherSuiteListV2() {
        return supportedCipherSuitesV2.clone();
    }


    /**
     * No compression supported. Does nothing.
     */
    public static void setCompressionMethodList(int[] methods) {
    }

    /**
     * No compression supported. Will always return NULL
     */
    public static int[] getCompressionMethodList() {
        return compressionMethods.clone();
    }


    /**
     * Set the default protocol version to be used for any new SSL connection. The value
     * can be a logical OR of any of <tt> SSL_2_0</tt> and <tt> SSL_3_0</tt>. All
     * connections will be attempted with the highest protocol version possible for the
     * client and remote server.
     * <br>The default protocol is <tt> SSL_2_0 | SSL_3_0</tt>.
     */
    public static void setProtocols(int version) {
        // If no known bit is set, every bit is enabled instead: setProtocols(0) leaves protocols
        // at 7 and prefers 4.
        protocols = version;
	if ((protocols & 4) != 0)
            preferredVersion = 4;
	else if ((protocols & 2) != 0)
            preferredVersion = 2;
	else if ((protocols & 1) != 0)
            preferredVersion = 1;
	else {
            protocols = 7;
    	    preferredVersion = 4;
        }
    }

    /**
     * Retrieves the current protocol version(s) in use for all new SSL connections.
     * The value returned is a logical OR of any of <tt> SSL_2_0</tt> and
     * <tt> SSL_3_0</tt>.
     * <br>The default protocol is <tt> SSL_2_0 | SSL_3_0</tt>.
     */
    public static int getProtocols() {
        return protocols;
    }

    /**
     * Set whether a secure random source is used for generating random numbers.
     */
    public static void setUseSecureRandom(boolean source) {
        useSecureRandom = source;
    }


    /**
     * Retrieve whether a secure random source is used for generating random numbers.
     * <br>The default is <tt> false</tt>.
     */

    public static boolean getUseSecureRandom() {
        return useSecureRandom;
    }

    private static ServerCertificateList loadDefaultCACertList() {
        InputStream is = null;
    	try {
    	    // The resource is looked up next to the Alert class. Any failure, including a missing
    	    // resource, yields an empty list, and then no site counts as trusted.
    	    URL url = new Alert(2, 0).getClass().getResource("cacerts.cel");
	    try {
		is = url.openStream();
	    } catch (Exception e) {
		throw new FileNotFoundException("cacerts.cel");
	    }
    	    ServerCertificateList list = ServerCertificateList.restoreList(is);
    	    is.close();
    	    return list;
    	} catch (Exception e) {
            System.err.println("Warning: failed to load the default CA list:");
            System.err.println("         " + e.getMessage());
            System.err.println("         All sites will be considered as untrusted.");
	    return new ServerCertificateList();	
        }
    }

    /**
     * Return a copy of the global list of trusted CA certificates used for checking the
     * authenticity of a certificate. By default this list contains the certificates
     * loaded from cacerts.cel.
     */
    public synchronized static ServerCertificateList getTrustedCACertList() {
    	return (ServerCertificateList) trustedCACerts.clone();
    }

    /**
     *  Set the global list of trusted CA certificates to use to verify the authenticity of
     *  server certificate. Null can be used for no CA list at all, which means that all 
     *  sites are untrusted.
     *
     */
    public synchronized static void setTrustedCACertList(ServerCertificateList list) {
    	if (list == null) {
    	    trustedCACerts = new ServerCertificateList();
    	    return;
    	}
    	trustedCACerts = (ServerCertificateList) list.clone();
    }

    /**
     *  Return a copy of the global list of trusted sites certificates used for checking the
     *  authenticity of a certificate.
     *  By default this list is empty (no sites trusted).
     */
    public synchronized static ServerCertificateList getTrustedSiteCertList() {
    	return (ServerCertificateList) trustedSiteCerts.clone();
    }

    /**
     *  Set the global list of trusted sites certificates to use to verify the authenticity of
     *  server certificate. Null can be used for no sites lists at all.
     *
     */
    public synchronized static void setTrustedSiteCertList(ServerCertificateList list) {
    	if (list == null) {
    	    trustedSiteCerts = new ServerCertificateList();
    	    return;
    	}
    	trustedSiteCerts = (ServerCertificateList) list.clone();
    }

    /**
     * Retrieve a copy of the global list of client certificates.
     * <BR>This list has been created with <tt>setClientCertList</tt>. 
     * If no client certificate list has been set then an empty  
     * <tt>ClientCertificateList</tt> object is returned. 
     */
    public synchronized static ClientCertificateList getClientCertList() {
    	return (ClientCertificateList) clientCerts.clone();
    }

    /**
     * Set the global list of client certificates to use when a server requests one.
     * <br>Null installs an empty list.
     */
    public synchronized static void setClientCertList(ClientCertificateList list) {
    	// The old list is deactivated before it is replaced. The stored copy is activated, but the
    	// empty list installed for null is not.
    	if (clientCerts != null)
    	    clientCerts.deactivate();
    	if (list == null) {
    	    clientCerts = new ClientCertificateList();
    	    return;
    	}
    	clientCerts = (ClientCertificateList) list.clone();
    	clientCerts.activate();
    }

    /**
     *  Set the global certificate listener which will receive notification of certificates that can be accepted 
     *  and saved for future uses. If no certificate listener is set then certificates that are not trusted will 
     *  be immediately rejected.
     *  <p>
     *  The listener operates in synchronous mode (the certificate received method must block until the user has 
     *  decided to accept or not the certificate). This gives more control to the user and insures that there is 
     *  not more than one request for the same certificate.<BR>
     *  A good example of how to use the listener in a windowed environment would be to popup a modal dialog 
     *  asking users if they want to accept this certificate for future usages or reject for onetime 
     *  only using.
     *  <BR>Only one listener can be set for all SSL connctions.
     *  <p>
     *  @see CertificateListener
     *  @see CertificateEvent
     *  @exception IllegalArgumentException if a certificate listener is already set. 
     */
    public static void setBlockingCertificateListener(CertificateListener listener) {
    	// Only one listener may be set at a time, so a new one needs the current one removed
    	// first.
    	if (blockingListener != null)
    	    throw new IllegalArgumentException("You must remove the current listener before setting a new one");
    	blockingListener = listener;
    }

    /**
     *  Remove an existing blocking listener
     *  @param  listener listener to remove from this least
     */
    public static void removeBlockingCertificateListener(CertificateListener listener) {
    	// Removal needs the same reference that was set, and any other listener is ignored.
    	if (blockingListener == listener)
    	    blockingListener = null;
    }

    /** 
     *  Retrieve the current blocking certificate listener.
     *  @return current blocking certificate listener. 
     */
    public static CertificateListener getBlockingCertificateListener() {
    	return blockingListener;
    }

    /**
     *  Set which server certificates will trigger a <tt>(CertificateEvent)</tt> notification.
     *
     *  @param value ALL_CERTIFICATES, ERROR_CERTIFICATES or NO_CERTIFICATES. 
     *  @exception IllegalArgumentException if value is not one of the values above
     *  @see SSLSocket
     */
    public static void setCertEvents(int value) {
    	// Only the three constants are accepted, and anything else leaves the setting unchanged.
    	if (value != ALL_CERTIFICATES && 
            value != ERROR_CERTIFICATES && 
            value != NO_CERTIFICATES)
            throw new IllegalArgumentException("Illegal certEvents ID : " + value);
	    
        certEvents = value;
    }

    /**
     * Retrieve the current setting for raising certificate events.
     *
     * @return the current setting of server certificates triggering a 
     * (CertificateEvent) notification. ALL_CERTIFICATES, ERROR_CERTIFICATES or
     * NO_CERTIFICATES. The default is ERROR_CERTIFICATES.
     * @see SSLSocket
     */
    public static int getCertEvents() {
        return certEvents;
    }

    /**
     * Without a listener every certificate that reaches this point is refused. The socket is
     * closed and the first recorded error is thrown.
     */
    boolean acceptCertificate(CertificateEvent certEvent) throws IOException {
	if (blockingListener == null) {
            close(Alert.BAD_CERTIFICATE);
            throw new IOException(handshake.certificateEvent.getErrors()[0].getMessage());
    	}
    	return blockingListener.certificateReceived(certEvent);
    }
}
