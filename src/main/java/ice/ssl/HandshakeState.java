package ice.ssl;

import ice.cert.X509Certificate;

import java.io.ByteArrayOutputStream;

/**
* The state of the handshake. This state is used and modified at each
* step of the handshake protocol. The handshake messages (sent or received)
* are stored under the array form, which allows the digest calculation
* to work properly.
*/


final class HandshakeState{

	/**
	* Accumulated handshake messages.
	*/

	ByteArrayOutputStream messages=new ByteArrayOutputStream();


	/*
	* The handshake data used for the processing of the last received
	* message
	*/

	byte[] data;

	/**
	* The last offset where the cursor stopped when reading the
	* data for the last received message.
	*/

	int offset;

	/**
	* The list of possible next messages.
	*/

	int[] next;

	/**
	* The key type of the server.
	*/

	int keyExchange=1;

	/**
	* The last event gererated by the certification services.
	*/

	CertificateEvent certificateEvent;

	/**
	* The last certificate status response.
	*/

	boolean flag;

	/**
	* The certificates transferred from the server.
	*/

	X509Certificate[] certificates;

	/**
	* Whether the server asked for a client certificate.
	*/

	boolean certificateRequested;

	/**
	* The certificate chain chosen to answer the server's request, or null.
	*/

	X509Certificate[] clientCertificate;

}
