package ice.net;

import java.security.MessageDigest;

/**
 * Calls before a successful getInstance do nothing, returning null or "".
 */
class MyMessageDigest 
	implements MyDigest {

	MessageDigest md;

	public MyDigest getInstance(String alg)
		throws Throwable {

		try {
			// The same instance is reused, so a new algorithm replaces the digest and any data
			// already given to it.
			md = MessageDigest.getInstance(alg);
			return this;
		}
		catch(Throwable e) {
			throw e;
		}
	}

	public void update(byte b[]) {

		if (md!=null)
			md.update(b);
	}

	public byte[] digest() {

		if (md!=null)
			return md.digest();
		return null;
	}

	public String toString() {

		if (md!=null)
			return md.toString();
		return "";
	}
}
