package ice.ssl;

import ice.crypto.DHKeyAgreement;
import ice.crypto.DHKeyPairGenerator;
import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
* The client key exchange message of the SSL handshake protocol.
* Building this message also computes the master secret of the session.
*/

final class ClientKeyExchange extends ClientHandshake{


	/**
	* The handshake state attached to this hanshake currently under
	* process.
	*/

	private HandshakeState hs;

/**
*	The private key used in the fixed DH key agreement.
*/


private static PrivateKey pk;

	/**
	* Constructor.
	* @param ss SessionState of connection,
	* @param cs Connection state of the connection,
	* @param hs Handshake state of the connection.
	*/

	ClientKeyExchange(SessionState ss, ConnectionState cs,
						HandshakeState hs){

		super(0x10,ss,cs);
		this.hs=hs;


		/* RSA key exchange: the length is the size of the modulus */

		if(hs.keyExchange==1){
			length=(((RSAPublicKey)ss.peerKey).getModulus().bitLength()-1)/8+1;
			if (ss.protocolVersion == 4) length += 2;
		}
		else if ((hs.keyExchange==7)||(hs.keyExchange==6)||
		 (hs.keyExchange==9)||(hs.keyExchange==8)){
		 	System.err.println("I don't know how to calculate the length field !");
		}

	}


/**
* Sends the handshake message as a byte array.
* The pre master secret computed here is used for the master secret
* generation.

* @return The byte array to be sent to the server.
* @exception IOException when the message cannot be written.
*/

	byte[] toByteArray() throws IOException {

		byte[] epms;
		byte[] dpms=null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(super.toByteArray());

		/* Case 1 : dh key exchange. If the DH parameters from the
		* certificate are the same as those of the server key, the
		* secret is agreed with the stored private key.
		*/

		if(((hs.certificates!=null)
			&& ((hs.keyExchange==3) || (hs.keyExchange==2)
				|| (hs.keyExchange==5) || (hs.keyExchange==4)))){
			DHPublicKey certKey=(DHPublicKey)hs.certificates[0].getPublicKey();
			DHPublicKey ephKey=(DHPublicKey)sesState.peerKey;

			DHParameterSpec certSpec=certKey.getParams();
			DHParameterSpec ephSpec=ephKey.getParams();

			if((certSpec.getL()==ephSpec.getL())
				&& (certSpec.getP().equals(ephSpec.getP()))
				&& (certSpec.getG().equals(ephSpec.getG()))){
					DHKeyAgreement aggreement = new DHKeyAgreement();
					try {

						aggreement.engineInit(pk,Util.getSecureRandom());
						aggreement.engineDoPhase(ephKey,true);
					}
					catch(InvalidKeyException e) {
						System.err.println("Invalid Key in DH key agreement");
					}
					dpms = aggreement.engineGenerateSecret();


			}


		}


		/*
		* Calculates the epms according to the cipher chosen.
		*/

		/*  Case 2 : RSA.
		*	A random pre master secret is encrypted with the server key.
		*/

		if(hs.keyExchange==1){

			epms=new byte[48];
			epms[0]=(byte)((sesState.protocolVersion == 1)? 2 : 3);
			epms[1]=(byte)((sesState.protocolVersion == 1 || sesState.protocolVersion ==2)? 0 : 1);
			Util.secureRandom(epms,2,46);
			byte[] encrypted = Util.rsaEncrypt(epms,sesState.peerKey);
			/* TLS 1.0 sends it as a vector with two length bytes, SSL 3.0 without */
			if (sesState.protocolVersion == 4) {
				bo.write(encrypted.length >> 8);
				bo.write(encrypted.length);
			}
			bo.write(encrypted);



		} else {

		/*
		* Case 3 : DH.
		* If it isn't already calculated, then send a EPMS and
		* calculate the EPMS.
		*/

			if(	dpms==null && ((hs.keyExchange==3)
				|| (hs.keyExchange==2)
				|| (hs.keyExchange==5)
				|| (hs.keyExchange==4)
				|| (hs.keyExchange==7)
				|| (hs.keyExchange==6)
				|| (hs.keyExchange==9)
				|| (hs.keyExchange==8))
			){

				KeyPairGenerator kpg = null;
				try {
					kpg=KeyPairGenerator.getInstance("");

				} catch (NoSuchAlgorithmException e) {
					throw new SecurityException("Key agreement algorithm DH not found");
				}
				((DHKeyPairGenerator)kpg).init(((DHPublicKey)sesState.peerKey).getParams());
				KeyPair clientKP=kpg.generateKeyPair();

				bo.write(((DHPublicKey)clientKP.getPublic()).getY().toByteArray());

				DHKeyAgreement aggreement = new DHKeyAgreement();
				try {
					aggreement.engineInit(clientKP.getPrivate(),Util.getSecureRandom());
					aggreement.engineDoPhase(sesState.peerKey,true);
				}
				catch(InvalidKeyException e) {
					System.err.println("Invalid Key in DH key agreement");
				}
				dpms = aggreement.engineGenerateSecret();


			}
			epms=dpms;
		}

		byte[] ret = bo.toByteArray();
		bo.close();
		computeMasterSecret(epms);

		return ret;
	}

/**
* Computes the Master Secret with the prf algorithm. The function used
* changes dynamically according to the version.
*/

	private void computeMasterSecret(byte[] epms){

		byte[][] triple;

		if (sesState.protocolVersion != 2){
			sesState.masterSecret = Util.prf(48, epms, "master secret",
								Util.concat(conState.clientRandom, conState.serverRandom));
		} else {
			MessageDigest md5 = null;
			MessageDigest sha = null;
			try {
				md5 = MessageDigest.getInstance("");
				sha = MessageDigest.getInstance("SHA");
			}
			catch (NoSuchAlgorithmException e) {
				throw new SecurityException("Algorithm not found : " +
				((md5 == null) ? "" : "SHA") + " digest");
			}

			triple=new byte[][]{{0x41}, {0x42,0x42},
										{0x43,0x43,0x43}};
			for (int i = 0; i < 3; i += 1) {
					sha.reset();
					sha.update(triple[i]);
					sha.update(epms);
					sha.update(conState.clientRandom);
					sha.update(conState.serverRandom);
					byte[] tmp = sha.digest();
					md5.reset();
					md5.update(epms);
					md5.update(tmp);
					System.arraycopy(md5.digest(), 0,sesState.masterSecret, i * 16, 16);
			}
		}
	}

	/**
	* Sets the privateKey that is used in DH key exchange.
	* @param pk The private key.
	*/

	static final void setPrivateKey(PrivateKey pk){
		ClientKeyExchange.pk=pk;
	}

}
