/*
 * Enumerates the certificates of a key store by walking its aliases, fetching each alias's
 * certificate only when nextElement is called.
 */
package ice.ssl;

import ice.crypto.KeyStore;
import ice.crypto.KeyStoreException;

import java.util.Enumeration;

/**
* An enumeration for the server certificate list.
*/

class ServerCertEnum implements Enumeration{


	private ServerCertificateList list;

	private KeyStore ks;

	private Enumeration aliases;

	ServerCertEnum(ServerCertificateList list,KeyStore ks){
		this.list=list;
		this.ks=ks;
		try{
			aliases=ks.aliases();
		}catch(KeyStoreException e){}
	}


	public boolean hasMoreElements(){
		return aliases.hasMoreElements();
	}

	public Object nextElement(){
		try{
			return ks.getCertificate((String)aliases.nextElement());
		}catch(KeyStoreException e){}
		// A KeyStoreException during the lookup yields null here, so callers can receive null
		// elements.
		return null;
	}
}
