package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The CookieManager class is used to organize cookies.
 * You can set the maximum size of cookie as well as the
 * the number of cookies that you want to allow at any
 * time. You can also enable or disable cookie support.
 * When a cookie is added to the list of cookies VetoableChangeListeners
 * are notified so they can veto the change if they want to.
 */
public class CookieManager extends VetoableChangeSupport {

	/** Enabled cookie support */
	boolean enabled = true;

	/** The cookies that have been recieved thus far. */
	private Vector cookieList = new Vector();

	/** Maximum size of any single cookie. */
	private int maxCookieSize = 1024;

	/** Maximum number of cookies to accept. */
	private int maxNumberOfCookies = 64;

	/**
	 * Create one CookieManager for the entire environment, by default
	 * it is active, so if you don't want to use it, you will need to
	 * disable it.
	 */
	public CookieManager() {
		// The event source passed to listeners is this string, not the manager itself.
		super("Dummy");
	}

	/** Set the maximum size of cookies that will be accepted. */
	public void setMaxCookieSize(int maxCookieSize) {
		this.maxCookieSize = maxCookieSize;
	}

	/** Returns the maximum size of cookies accepted. */
	public int getMaxCookieSize() {
		return maxCookieSize;
	}

	/**
	 * Sets the maximum number of cookies that this CookieManager
	 * can store at one time.
	 */
	public void setMaxNumberOfCookies(int maxNumberOfCookies) {
		this.maxNumberOfCookies = maxNumberOfCookies;
	}

	/** Returns the maximum number of cookies that will be accepted. */
	public int getMaxNumberOfCookies() {
		return maxNumberOfCookies;
	}

	/** Enable or disable the support of cookies. */
	public void setEnabled(boolean flag) {
		enabled = flag;
	}

	/** Returns true if cookies are enabled, disabled otherwise. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Returns an enumeration describing the list of cookies. */
	public Enumeration elements() {
		return cookieList.elements();
	}

	/** Returns all of the cookies that are currently in use. */
	public Cookie[] getAllCookies() {
		int numCookies = cookieList.size();
		// An empty list yields null rather than an empty array.
		if (numCookies == 0)
			return null;

		Cookie array[] = new Cookie[numCookies];
		for (int i = 0; i < numCookies; i++)
			array[i] = (Cookie)cookieList.elementAt(i);

		return array;
	}

	/**
	 * Take any cookie headers and extract the cookies from them, add them
	 * to the list of cookies for future reference.
	 * Stops and returns false as soon as a cookie header is too large.
	 */
	protected boolean extractAllCookies(URL url, URLConnection uc) {
		if (!enabled)
			return false;

		String key = "";
		String field;
		Cookie cookie;
		boolean rval = false;
		// Index 0 is skipped because for HTTP it holds the status line with a null key, which
		// would end the loop at once; the loop stops at the first null key past the last header.
		for (int i = 1; key != null; i++) {
			key = uc.getHeaderFieldKey(i);
			field = uc.getHeaderField(i);

			if (key != null && field != null) {
				if ("set-cookie".equalsIgnoreCase(key)) {
					// Cookies stored from earlier headers in this response stay in the list even
					// though false is returned.
					if (field.length() > maxCookieSize)
						return false;
					// Eviction happens before parsing and before listeners are asked, and index 0
					// is the oldest entry because new cookies are appended at the end.
					if (cookieList.size() >= maxNumberOfCookies)
						cookieList.removeElementAt(0);

					cookie = Cookie.parseFromString(url, field);
					if (cookie != null) {
						addCookie(cookie);
						rval = true;
					}
				}
			}
		}
		return rval;
	}

	/** Remove all of the cookies from the cookie list. */
	public void removeAllCookies() {
		cookieList.removeAllElements();
	}

	/** Remove all session cookies from the cookie list. */
	public void removeAllSessionCookies() {
		Cookie cookie = null;
		for (int i = 0; i < cookieList.size(); i++) {
			cookie = (Cookie)cookieList.elementAt(i);
			if (cookie.isSessionCookie()) {
				cookieList.removeElementAt(i);
				// Removal shifts the next element into slot i, so i is stepped back to check it
				// too.
				i--; //Move back one in the list
			}
		}
	}

	/** Remove all expired cookies from the cookie list. */
	public void removeAllExpiredCookies() {
		Cookie cookie = null;
		for (int i = 0; i < cookieList.size(); i++) {
			cookie = (Cookie)cookieList.elementAt(i);
			if (cookie.isExpired()) {
				cookieList.removeElementAt(i);
				i--; //Move back one in the list
			}
		}
	}

	/**
	 * Add a cookie to the list of cookies, checking whether
	 * it should override a cookie that already exists.
	 */
	synchronized void addCookie(Cookie tmp) {
		// A cookie is identified by domain, path and name together, so cookies differing in any of
		// the three are kept side by side.
		int size = cookieList.size();
		Cookie cookie = null;
		for (int i = 0; i < size; i++) {
			cookie = (Cookie)cookieList.elementAt(i);
			if (tmp.domain.equals(cookie.domain) &&
				 tmp.path.equals(cookie.path) &&
				 tmp.name.equals(cookie.name)) {
				// A replacement also goes through the listeners, with the stored cookie as the old
				// value; a veto keeps the stored cookie.
				if (checkAccept(cookie, tmp)) {
					//Override the cookie
					cookieList.setElementAt(tmp, i);
				} //Otherwise ignore this cookie
				return;
			}
		}

		//It is a new cookie see if it is accepted
		if (checkAccept(null, tmp)) {
			//Cookie was accepted add new cookie
			//Keep check of the limit to number allowed
			if (cookieList.size() < maxNumberOfCookies)
				cookieList.addElement(tmp);
			else {
				//Clear a spot in the list and add the new one
				cookieList.setElementAt(tmp, 0);
			}
		} //Otherwise ignore this cookie
	}

	/**
	 * Check with all of the listeners to determine whether
	 * they accept or reject the cookie.
	 */
	private boolean checkAccept(Cookie oldCookie, Cookie newCookie) {
		try {
			// Any listener throwing PropertyVetoException rejects the cookie;
			// VetoableChangeSupport then tells the listeners already notified that the change was
			// reverted.
			fireVetoableChange("Cookie", oldCookie, newCookie);
		} catch (PropertyVetoException pe) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the unexpired cookies whose domain matches the host of the
	 * URL as the Cookie request header of the connection.
	 */
	protected void applyAllCookies(URL url, URLConnection uc) {
		if (!enabled)
			return;

		String host = url.getHost();
		if (host == null)
			return;
		String protocol = url.getProtocol();
		if (!(protocol.equals("http") || protocol.equals("https")))
			return;

		Cookie cookie = null;
		Vector cookies = new Vector();
		int size = cookieList.size();
		for (int i = 0; i < size; i++) {
			cookie = (Cookie)cookieList.elementAt(i);
			// A null expiry marks a session cookie, which is always sent; an expiry equal to the
			// current time still counts as unexpired. A secure cookie goes over https only.
			if ((cookie.expires == null || !cookie.expires.before(new Date())) &&
				 (!cookie.secure || protocol.equals("https"))) {
				//Match the domain name and the path
				if (domainMatches(host, cookie.domain) &&
					 pathMatches(url.getPath(), cookie.path))
					cookies.addElement(cookie);
			}
		}

		//If there aren't any cookies get out
		if (cookies.size() < 1)
			return;

		String each = "";
		Cookie aCookie = null;
		int numCookies = cookies.size();
		for (int i = 0; i < numCookies; i++) {
			aCookie = (Cookie)cookies.elementAt(i);
			//Add break
			if (i != 0)
				each += "; ";
			// Pairs are joined as in "a=1; b=2", in list order.
			each += aCookie.name + "=" + aCookie.value;
			aCookie.use();
		}

		// URLConnection rejects request properties once connected, so an open connection is
		// dropped before the Cookie header is set.
		if (((HttpURLConnection)uc).isConnected()) {
			((HttpURLConnection)uc).disconnect();
		}

		//Now set them in the headers
		uc.setRequestProperty("Cookie", each);
	}

	/**
	 * Returns true if the host is the cookie domain itself or a
	 * subdomain of it.
	 */
	private static boolean domainMatches(String host, String domain) {
		if (domain == null)
			return false;
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith("."))
			d = d.substring(1);
		if (d.length() == 0)
			return false;
		return h.equals(d) || h.endsWith("." + d);
	}

	/**
	 * Returns true if the request path lies within the cookie path.
	 */
	private static boolean pathMatches(String requestPath, String cookiePath) {
		// Prefix match on a path boundary: cookie path "/docs" matches "/docs" and "/docs/a" but
		// not "/docsx"; an empty request path counts as "/".
		if (cookiePath == null || cookiePath.length() == 0)
			return true;
		if (requestPath == null || requestPath.length() == 0)
			requestPath = "/";
		if (!requestPath.startsWith(cookiePath))
			return false;
		return requestPath.length() == cookiePath.length() ||
			cookiePath.endsWith("/") ||
			requestPath.charAt(cookiePath.length()) == '/';
	}

	/**
	 * Write all session and unexpired cookies to the passed in stream
	 * as a serialized Vector.
	 */
	public synchronized void writeCookies(ObjectOutput out) throws IOException {
		if (!enabled)
			return;

		// A failure to write reaches the caller.
		Vector cookies = new Vector();
		Cookie cookie = null;
		for (int i = 0; i < cookieList.size(); i++) {
			cookie = (Cookie)cookieList.elementAt(i);
			// Session cookies and cookies expiring after now are written; expired ones are
			// left out.
			if (cookie.expires == null)
				cookies.addElement(cookie); //Session cookie
			if (cookie.expires != null && cookie.expires.after(new Date()))
				cookies.addElement(cookie);
		}

		out.writeObject(cookies);
	}

	/**
	 * Read the cookies from the passed in stream, where they were
	 * written as a serialized Vector, and add them to the list.
	 */
	public synchronized void readCookies(ObjectInput in) {
		if (!enabled)
			return;

		try {
			// Each read cookie goes through addCookie, so listeners can veto it and an existing
			// cookie with the same domain, path and name is replaced.
			Vector cookies = (Vector)in.readObject();
			for (int i = 0; i < cookies.size(); i++)
				addCookie((Cookie)cookies.elementAt(i));
		} catch (Exception e) {
			//Do nothing
		}
	}

	/**
	 * Any added listeners will be notified every time a cookie
	 * is being added. If it replaces an existing cookie the old one
	 * is passed as the old value of the event. A listener can
	 * disallow the added cookie by throwing PropertyVetoException.
	 */
	public void addVetoableChangeListener(VetoableChangeListener list) {
		super.addVetoableChangeListener(list);
	}
}
