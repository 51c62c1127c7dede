package ice.net;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This object keeps track of proxies used by the HttpURLConnection
 * objects when the application is connecting to the Internet:
 * global proxies per protocol, proxies for particular domains, and
 * domains that are reached without a proxy.
 * @see HttpURLConnection
 * @see Proxy
 */
public class ProxyManager {
	
	private boolean proxyUse=false;
	private Hashtable globalProxies = new Hashtable(), domainProxies = new Hashtable();
	private Vector noProxies = new Vector();
        private static Hashtable defaultProxies = new Hashtable();


    public ProxyManager() {
        // An empty property is handled the same as an unset one.
        String tmp = System.getProperty("http.proxyHost");
        if ("".equals(tmp)) 
            tmp = null;
        // Without a port property, the port is 80, for https too.
        int tmp2 = Integer.getInteger("http.proxyPort", 80).intValue();
    
        if (tmp != null) {
            setGlobalProxy(new Proxy(tmp, tmp2, "http"));
            setProxyUse(true);
        }

        String tmps = System.getProperty("https.proxyHost");
        if ("".equals(tmps)) 
            tmps = null;
        int tmp2s = Integer.getInteger("https.proxyPort", 80).intValue();
    
        if (tmps != null) {
            // The https proxy is marked as tunneling, matching the CONNECT handshake.
            setGlobalProxy(new Proxy(tmps, tmp2s, "https", true));
            setProxyUse(true);
            }

        String nph = System.getProperty("http.nonProxyHosts");
        if (nph != null) {
          // Entries are split on '|' and compared exactly, so wildcard patterns do not work here.
          for (StringTokenizer st = new StringTokenizer(nph, "|"); st.hasMoreTokens();) {
            setNoProxy(st.nextToken());
          }
        }
    }

	/**
	 * Returns true if proxy usage is turned on.
	 */
	public boolean getProxyUse() { return proxyUse; }

	/**
	 * Sets whether proxy usage is turned on or off.
	 */
	public void setProxyUse(boolean b) { proxyUse = b; }

	/**
	* remove proxies from the domain proxies and global proxy
	*
	*/

	public void removeAllProxies() {
		domainProxies.clear();
		globalProxies.clear();
	}


	/**
	 * Globally sets a proxy.  This is the proxy which will be in effect
	 * if any HTTP request does not fall into a specified domain proxy.
	 */
	public void setGlobalProxy(Proxy proxy) { 
		if (proxy!=null)
			globalProxies.put(proxy.getProtocol(),proxy);
	}

	/**
	 * Returns the globally set proxy
	 */
	public Proxy getGlobalProxy() { 
		return getGlobalProxy("http");
	}

	/**
	 * Returns the globally set proxy for a protocol
	 */
	public Proxy getGlobalProxy(String protocol) { return (Proxy)globalProxies.get(protocol); }

	/**
	 * Returns a list of all the global proxies, or
	 * an empty array if no global proxies currently exist.
	 */
	public Proxy[] getAllGlobalProxies() { 
		Proxy proxies[] = new Proxy[globalProxies.size()];
		Enumeration e = globalProxies.elements();
		for (int i=0; e.hasMoreElements(); i++)
			proxies[i] = (Proxy)e.nextElement();
		return proxies;
	}

	/**
	 * Set a proxy on a domain.  This does not override the global proxy.
	 * @see #getGlobalProxy
	 */
	public void setProxyDomain(String domain, Proxy proxy) {
                // The key is the lower-cased domain with the protocol added directly, e.g.
                // "example.comhttp". The protocol is already lower case from Proxy.
                domainProxies.put(domain.toLowerCase() + proxy.getProtocol(), proxy);
	}

	/**
	 * Remove a proxy upon a domain.  If there is a global proxy, HttpURLConnection
	 * will utilize the global proxy.
	 */
	public void removeProxy(String domain) {
                removeProxy(domain, "http");
        }

	public void removeProxy(String domain, String protocol) {
                // The protocol is not lower-cased here, unlike in getProxyForDomain, so it must be
                // given in lower case.
                domainProxies.remove(domain.toLowerCase()+protocol);
        }

	public void removeGlobalProxy(Proxy proxy) {
		for (Enumeration e = globalProxies.keys(); e.hasMoreElements();) {
			String protocol = ((String)e.nextElement());
			// Proxies are compared by reference, not by value.
			if (((Proxy)globalProxies.get(protocol)) == proxy)
				globalProxies.remove(protocol);
		}
	}

	/**
	* Given a domain name, return the domain proxy set for exactly
	* this domain.
	* You should pass in only the domain name and not a URL spec.
	* This function returns null if no proxy for the particular
	* domain exists.
	* <p>
	* You can avoid the entire issue by just using the global proxy as
	* default (unspecified) and setting only domain proxies which require a
	* different server than the global proxy.
	*/
	public Proxy getProxyForDomain(String domain) {
                return getProxyForDomain(domain, "http");
        }
	public Proxy getProxyForDomain(String domain, String protocol) {
		return (Proxy)domainProxies.get(domain.toLowerCase()+protocol.toLowerCase());
	}

	/**
	 * An alias for getProxyForDomain.
	 * @see #getProxyForDomain
	 */
	public Proxy getProxy(String domain) {
		return getProxyForDomain(domain);
	}

	/**
	 * Return a list of all the current proxies.
	 * This does not return the global proxy.
	 */
	public Proxy[] getAllProxies() { 
		int size = domainProxies.size();
		// Unlike getAllGlobalProxies, an empty set gives null here rather than an empty array.
		if (size==0) return null;
		Proxy p[] = new Proxy[size];
		Enumeration e = domainProxies.keys();
		for (int i=0; i<size; i++) 
			p[i] = (Proxy)domainProxies.get(e.nextElement());
		return p;
	}

	public String[] getAllProxyDomainsByProtocol(String protocol) {
		int size = domainProxies.size();
		if (size==0) return null;
		Vector resultVector = new Vector();
		Enumeration e = domainProxies.keys();
		for (int i=0; i<size; i++) {
			String key = (String) e.nextElement();
			// Keys are matched by suffix only, so a domain that itself ends in the protocol name
			// can be matched wrongly.
			if (key.endsWith(protocol))
				resultVector.addElement(key.substring(0, key.length()-protocol.length()));
		}
		String result[] = new String[resultVector.size()];
		resultVector.copyInto(result);
		return result;
	}
	/**
	 * Return an enumeration of all the domains.
	 */
	public Enumeration elements() {
		if (domainProxies!=null)
			return domainProxies.keys();
		return null;
	}

	/**
	* Adds a domain for which no proxy is used.
	* Whenever a proxy is requested from the manager, it will check whether
	* the no proxy list contains the domain in question, and if not it will
	* attempt to give one.
	* <p> 
	* Domains are compared exactly, ignoring case.
	* 
	*/ 
	public void setNoProxy(String domain) {
		// A null domain throws NullPointerException.
		if (!noProxies.contains(domain.toLowerCase()))
			noProxies.addElement(domain.toLowerCase());
	}

	/**
	 *  This is the same idea as 'setNoProxy(String)', however
	 *  you pass in an entire array of strings.
	 *  Any previous entries in the noproxy field are wiped.
	 */
	public synchronized void setNoProxy(String[] s) {
		// Replaces the list rather than adding to it.
		noProxies = new Vector(s.length);
		for (int i=0; i<s.length; i++)
			noProxies.addElement(s[i].toLowerCase());
	}

	/**
	 * Returns a list of the current domains associated with a noproxy.
	 */
	public String[] getNoProxy() {
		String[] s = new String[noProxies.size()];
		noProxies.copyInto(s);
		return s;
	}

	/**
	 * Returns whether the current domain string is a no proxy.
	 */
	public boolean isNoProxy(String domain) {
		return (noProxies.contains(domain.toLowerCase()));
	}

	/**
	 * Writes out the current proxy configuration to persistent storage.
	 * This method requires a java.io.ObjectOutput object to which it writes
	 * the domain proxies, the no proxy list and the global proxies.
	 */
	public synchronized void writeProxies(ObjectOutput out) throws IOException {
		out.writeObject(domainProxies);
		out.writeObject(noProxies);
		out.writeObject(globalProxies);
	}

	/**
	 * Reads the domain proxies, the no proxy list and the global
	 * proxies from storage.
	 */
	public synchronized void readProxies(ObjectInput in) {
		try {
			// Fields are assigned one by one, so a failure partway leaves a mix of read and old
			// state.
			domainProxies = (Hashtable)in.readObject();
			noProxies = (Vector)in.readObject();
			globalProxies = (Hashtable)in.readObject();
		}
		catch(Exception e) {}
	}

	/**
	 * Gets the best choice for a proxy object suitable for use with the host 
	 * given.  The returned proxy will be the domain specific one, if exists, or 
	 * the global proxy, if no domain-specific proxy is found.
	 * This method takes into account the entire no proxy, getProxyUse
	 * procedure, and will either return a valid proxy or null.
	 */
	public Proxy whatProxy(String host) {
                return whatProxy(host, "http");
        }
	public Proxy whatProxy(String host, String protocol) {
		// Exclusion is by exact host match, so a sub-host of an excluded domain still uses the
		// proxy.
		if (proxyUse&&!isNoProxy(host)) {
			Proxy p = getProxyForDomain(host, protocol);
                          // A domain proxy wins over the global one, and lookup is by exact host
                          // only, not by parent domain.
                          if (p == null) p = (Proxy) globalProxies.get(protocol);
                          return p;
		}
		return null;
	}
}
