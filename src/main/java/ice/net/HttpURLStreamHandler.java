/*
 * Creates this package's HTTP connections and records each in one static list shared by all
 * handlers; a connection leaves it through its own remove(), and closeAll disconnects every listed
 * connection and empties the list.
 */
package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

public class HttpURLStreamHandler
		extends
			URLStreamHandler
		implements
			IceHandler {

	/** The connections opened by any instance and not yet removed. */
	static Vector connections = new Vector();

	public static void closeAll() {
		Object[] open = connections.toArray();
		for (int i = 0; i < open.length; i++)
			((HttpURLConnection) open[i]).disconnect();
		connections.removeAllElements();
	}

	public void remove(Object conn) {
		connections.removeElement(conn);
	}

	public URLConnection openConnection(URL url) {
		HttpURLConnection conn = new HttpURLConnection(url);
		// Gives the connection this handler, so its remove() can take it back out of the shared
		// list.
		conn.init(this);
		connections.addElement(conn);
		return conn;
	}
}
