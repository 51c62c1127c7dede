package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HttpsURLStreamHandler extends URLStreamHandler 
implements IceHandler {

  public void closeAll() {
  }

  public void remove(Object obj) {}

  /**
   * Every call creates a new HTTPS connection and registers this handler with it.
   */
  public URLConnection openConnection(URL url) {
    HttpURLConnection connection = new HttpsURLConnection(url);
    connection.init(this);
    return connection;
  }
}
