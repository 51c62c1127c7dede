package ice.net;

import java.net.URL;
import java.net.URLConnection;

/**
 * Opens HTTPS connections; HttpURLStreamHandler's closeAll and remove end and forget them.
 */
public class HttpsURLStreamHandler extends HttpURLStreamHandler 
implements IceHandler {

  /**
   * Every call creates a new HTTPS connection and registers this handler with it.
   */
  public URLConnection openConnection(URL url) {
    HttpURLConnection connection = new HttpsURLConnection(url);
    connection.init(this);
    connections.addElement(connection);
    return connection;
  }
}
