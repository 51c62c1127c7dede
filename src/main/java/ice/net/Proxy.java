package ice.net;

import java.io.Serializable;

/**
 * This object contains information about a proxy host.
 * @see ProxyManager
 */
public class Proxy implements Serializable {

	/**
	 * The port is stored as a String, so getPort parses it on every call.
	 */
	private String host, port, protocol;
	private boolean tunneling;
	private Authentication proxyAuth;

	/**
	 * Construct a proxy with the host address and a port of 80.
	 * with the http protocol, no tunneling.
	 *
	 */
	public Proxy(String address) {
		// The host is lower-cased so it matches ProxyManager keys, which are lower-cased too.
		this.host = address.toLowerCase();
		this.port = "80";
		this.protocol = "http";
		tunneling = false;
	}
	
	/**
	 * Construct a proxy with the host address and port, http protocol,
	 * not tunneling.
	 */
	public Proxy(String address,int port) {
		this.host = address.toLowerCase();
		this.port = String.valueOf(port);
		this.protocol = "http";
		tunneling = false;
	}
	

	/**
	 * Construct a proxy with the host address, port, a protocol, not tunneling.
	 */
	public Proxy(String address, int port, String protocol) {
		this.host = address.toLowerCase();
		this.port = String.valueOf(port);
		this.protocol = protocol.toLowerCase();
		this.tunneling = false;
	}

	/**
	 * Construct a proxy with the host address, port, a protocol, indicating 
	 * whether it should be used for tunnelling.
	 */
         public Proxy(String address, int port, String protocol, boolean tunneling) {
                this.host = address.toLowerCase();
                this.port = String.valueOf(port);
                this.protocol = protocol.toLowerCase();
                this.tunneling = tunneling;
        }

	/**
	 * Returns the host address of the proxy
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Set the proxy-authentication for this proxy
	 */
	public void setProxyAuthentication(Authentication proxyAuth) {
		this.proxyAuth = proxyAuth;
	}

	/**
	 * Return the proxy-authentication for this proxy,
	 * return null if no authentication is configured
	 */
	public Authentication getProxyAuthentication() {
		return proxyAuth;
	}

	/**
	 * Returns the port of this proxy
	 */
	public int getPort() {
		// The text always comes from String.valueOf(int) or "80", so parsing cannot fail.
		return Integer.parseInt(port);
	}

	/**
	 * Returns the protocol of this proxy
	 */
	public String getProtocol() {
		return protocol;
	}
	
	/**
	 * Returns whether the proxy should be used for tunneling
	 * @return true iff for tunneling
	 */
	public boolean isTunneling() {
		return tunneling;
	}

	public String toString() {
		// Only host and port are shown; protocol and tunneling are left out.
		return getClass().getName() + "[" + host + ":" + port + "]";
	}
}
