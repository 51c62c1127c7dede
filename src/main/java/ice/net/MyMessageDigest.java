/*
 * Wraps a MessageDigest chosen by algorithm name and keeps the last digest computed, which
 * toString shows in hex.
 */
package ice.net;

import java.security.MessageDigest;
import java.util.HexFormat;

class MyMessageDigest 
	implements MyDigest {

	MessageDigest md;
	byte last[];

	public MyDigest getInstance(String alg)
		throws Throwable {

		try {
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
			return last = md.digest();
		return null;
	}

	/**
	 * The last digest in lowercase hex between '<' and '>'.
	 */
	public String toString() {

		if (md!=null)
			return last==null ? md.toString() : "<" + HexFormat.of().formatHex(last) + ">";
		return "";
	}
}
