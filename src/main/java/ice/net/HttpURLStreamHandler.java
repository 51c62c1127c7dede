package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Creates the ice connection and registers itself with it, so that remove() can reach it.
 */
public class HttpURLStreamHandler
		extends
			URLStreamHandler
		implements
			IceHandler {

	public static void closeAll() {
	}

	public void remove(Object conn) {
	}

	public URLConnection openConnection(URL url) {
		HttpURLConnection conn = new HttpURLConnection(url);
		conn.init(this);
		return conn;
	}
}
