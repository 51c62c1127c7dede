package ice.ssl;

import ice.cert.X509Certificate;
import ice.crypto.KeyStore;
import ice.crypto.KeyStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
* A list of the server certificates for which server authentication is
* accepted during the SSL handshake protocol.
*/

public class ServerCertificateList implements Cloneable {

	/**
	* The key store used to store the different server certificates.
	*/

	private KeyStore keyStore;

	/**
	* Empty password for loading the certs.
	*/

	private static final char[] EMPTY_PASSWORD = new char[]{};

/**
* Constructor for restoring a list of server certificates.
*/

	private ServerCertificateList(KeyStore ks) {
		this.keyStore=ks;
	}

	/**
	* The standard constructor. Initiate a new key store of server
	* certificates.
	*/

	public ServerCertificateList() {
		keyStore=new KeyStore();
		try{
			keyStore.load(null,null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void addCertificate(X509Certificate certificate) {
		try{
			keyStore.setCertificateEntry(Integer.toString(certificate.hashCode()), certificate);
		}
		catch(KeyStoreException e){}
	}

	public void removeCertificate(X509Certificate certificate){
		try{
			keyStore.deleteEntry(Integer.toString(certificate.hashCode()));
		}
		catch(KeyStoreException e){}
	}


	/**
	* Returns an enumeration of all the current certificates
	* in the list.
	*/

	public Enumeration getList() {
		return new ServerCertEnum(this,keyStore);
	}


	/**
	* Restores a previously saved list of certificates.
	* @param in The input stream to wich the save was delivered.
	* @return A complete restored list of server certificates.
	* @exception	IOException when the restoring cannot occur for
	* some reason.
	*/

	public static ServerCertificateList
						restoreList(InputStream in) throws IOException {
		KeyStore keyStore=new KeyStore();
		try{
			keyStore.load(in,EMPTY_PASSWORD);
		}
		catch(Exception e){
			throw new IOException("Cannot restore the list : " +
																	e.getMessage());
		}
		return new ServerCertificateList(keyStore);
	}

	/**
	* Saves this list of server certificate into the given output
	* stream.
	* @param out The output stream where the list needs to be saved.
	*/

	public void save(OutputStream out) throws IOException {

		try{

			keyStore.store(out,EMPTY_PASSWORD);
		}
		catch(Exception e){
			throw new IOException("Cannot store the list : " +
																	e.getMessage());
		}
	}


	/**
	* Returns a copy of this list with a clone of its key store.
	*/

	public Object clone(){
		try{
			ServerCertificateList clonedList=(ServerCertificateList)super.clone();
			clonedList.keyStore=(KeyStore)keyStore.clone();
			return clonedList;
		}catch(CloneNotSupportedException e){
			throw new InternalError();
		}
	}

}
