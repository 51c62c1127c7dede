/*
 * Builds a cookie from a Set-Cookie style string, taking the default domain and path from the
 * request URL. It also reports expiry, session status, last use, and the size of the string the
 * cookie came from.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class Cookie implements java.io.Serializable {
  String name;
  String value;
  String domain;
  String path;
  boolean secure;
  Date expires;
  /**
   * Length of the whole string the cookie was parsed from.
   */
  private int size;
  private long lastAccess;

  Cookie() {
  }

  /**
   * The domain defaults to the request host and the path to the request's directory, for example
   * "/a/b.html?c=/d" gives "/a/".
   */
  Cookie (URL url) {
    value = null;
    name = null;
    secure = false;
    expires = null;

    domain = url.getHost();
    path = url.getPath();
    if (path.endsWith("/") == false) {
      int x = path.lastIndexOf('/');
      if (x >= 0) {
        path = path.substring(0,x+1);
      }
    }
  }

  public String toString() {
    return "Cookie: " + name + "=" + value +
      "; domain=" + domain + "; path=" + path;
  }

  /**
   * Tokens are split on ';' and attribute names are matched ignoring case. Any other token becomes
   * the name and value, and the last such token wins. A token with no '=' or one starting with '='
   * is a name with an empty value. Returns null when no name was found.
   */
  public static Cookie parseFromString(URL url,String cookieString) {
    Cookie c = new Cookie(url);
    StringTokenizer st = new StringTokenizer(cookieString,";",false);
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      String key=null,val=null;
      int x;
      x = tok.indexOf('=');
      if (x > 0) {
        key =tok.substring(0,x);
        val = tok.substring(x+1);
      }
      else {
        key=tok;
        val="";
      }
      key = key.trim();
      val = val.trim();

      if (key.equalsIgnoreCase("domain")) {
        // A domain attribute that does not match the host is ignored, leaving the request host.
        if (domainMatches(url.getHost(), val)) {
          c.domain = val;
        }
      }
      else if (key.equalsIgnoreCase("path")) {
        c.path = val;
      }
      else if (key.equalsIgnoreCase("expires")) {
        c.expires = Util.parseDate(val);
      }
      else if (key.equalsIgnoreCase("secure")) {
        c.secure = true;
      }
      else {
        c.name = key;
        c.value = val;
      }
    }
    if (c.name == null ||
        c.value == null) {
      c = null;
    }
    if (c != null) {
      c.setSize(cookieString.length());
    }

    return c;
  }

  private static boolean domainMatches(String host, String domain) {
    if (host == null || domain == null) {
      return false;
    }
    String d = domain.startsWith(".") ? domain.substring(1) : domain;
    if (d.length() == 0) {
      return false;
    }
    String h = host.toLowerCase();
    d = d.toLowerCase();
    if (h.equals(d)) {
      return true;
    }
    return d.indexOf('.') != -1 && h.endsWith("." + d);
  }

  private void setSize(int i) {
    size = i;
  }

  public boolean isExpired() {
    if (expires != null) {
      if (expires.before(new Date())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any cookie without an expiry date is a session cookie.
   */
  public boolean isSessionCookie() {
    if (expires != null) {
      return false;
    }
    return true;
  }

  public String use() {
    // Records the time of use for lastUsed.
    lastAccess = System.currentTimeMillis();
    return name + "=" + value;
  }

  public long lastUsed() {
    return lastAccess;
  }

  public int size() {
    return size;
  }

  /**
   * Only for cookies with an expiry date, since a session cookie has none.
   */
  public Date expirationDate() {
    // Returns a copy so the stored expiry date cannot be changed through it
    return new Date(expires.getTime());
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getPath() {
    return path;
  }

  public String getDomain() {
    return domain;
  }

  public boolean getSecure() {
    return secure;
  }

}
