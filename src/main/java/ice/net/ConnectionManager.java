/*
 * Limits how many connections proceed at once through a shared counter, and opens a new socket for
 * each request when not persistent.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class ConnectionManager {
  private boolean persistent;
  /**
   * Shared by all instances and changed only under lock.
   */
  private static int activeConnections = 0;
  private static int connectionLimit = 4;
  /**
   * Off by default, so waitForSlot and releaseSlot change nothing.
   */
  private static boolean limitsEnabled = false;


    private static Object lock = new Object();
  /**
   * Counts the caller as active, then waits in 400 ms steps, giving up the lock, while over the
   * limit. Each call must be matched by one releaseSlot, and limits must not be toggled between
   * the two calls.
   */
  static void waitForSlot() {
    synchronized (lock) {
      if (limitsEnabled == true) {
        activeConnections++;
        while (activeConnections > connectionLimit) {
          try {
            lock.wait(400);
          }
          catch (InterruptedException e) { }
        }
      }
    }
  }

  static void releaseSlot() {
    synchronized (lock) {
      if (limitsEnabled == true) {
        // Decrements without waking any waiters; they notice within their 400 ms wait.
        activeConnections--;
      }
    }
  }

  public static void setLimits(boolean flag) {
    limitsEnabled = flag;
  }

  public static void setConnectionLimit(int i) {
    connectionLimit = i;
  }

  public ConnectionManager() {
    setPersistent(false);
  }

  public void setPersistent(boolean flag) {
    persistent = flag;
  }

  public boolean getPersistent() {
    return persistent;
  }

  public Connection getConnection(URLConnection uc, URL url,
                                  InetAddress address, int port)
    throws IOException {
    // Not persistent: each call opens a new socket wrapped with the shared cache manager.
    // Persistent mode returns null.
    if (! persistent) {
      Socket s = null;
      if (uc instanceof HttpURLConnection) {
        String protocol = url.getProtocol();
        String type = uc.getClass().getName();
        // When the connection class name does not match the URL's protocol, a new connection is
        // opened from the URL and the default port is swapped, 80 to 443 for https and 443 to 80
        // for http.
        if (protocol.equals("https") &&
            ! type.equals("ice.net.HttpsURLConnection")) {
          uc = url.openConnection();
          if (port == 80) port = 443;
        }
        else if (protocol.equals("http") &&
                 ! type.equals("ice.net.HttpURLConnection")) {
          uc = url.openConnection();
          if (port == 443) port = 80;
        }
        s = ((HttpURLConnection)uc).createSocket(address, port);
      }
      else {
        s = new Socket(address, port);
      }

      return new BasicConnection(HttpURLConnection.cacheMgr, s);
    }
    else {
      return null;
    }
  }
}
