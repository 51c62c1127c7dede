package ice.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * HTTP connection that keeps response headers in two parallel vectors, with the same index in
 * headerKeys and headerValues. It picks host and port from the proxy or the URL, and handles
 * redirects, authentication, cache revalidation and fallback URLs.
 */
public class HttpURLConnection
		extends
			java.net.HttpURLConnection
		implements
			CacheCallback, IceConnection {
	public static final String PRODUCT_NAME = "ICEsoft-net/1.0a";
	/**
	 * Holds 10 or 11. Only the property values "1.0" and "1.1" change it; anything else leaves 11.
	 */
	private static int httpVersion = 11;
	protected String host;
	protected int port;
	protected boolean wasPosted = false;
	private ByteArrayOutputStream requestBody;
	private Vector headerValues = new Vector();
	private Vector headerKeys = new Vector();
	private Hashtable requestProperties = new Hashtable();
	private static Hashtable defaultRequestProperties = new Hashtable();
	private boolean ignoreFlag = false;
	private static DateFormat dateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));
	protected Proxy currentProxy;
	protected static ProxyManager proxyMgr = null;
	protected static CookieManager cookieMgr = null;
	protected static AuthenticationManager authManager = null;
	protected static CacheManager cacheMgr = null;
	protected static ConnectionManager connectionMgr = new ConnectionManager();
	private boolean errorAllowed;
	private boolean errorStatus;
	protected static boolean followRedirects = true;
	private int httpMajor;
	private int httpMinor;
	private BasicConnection connection;
	private InputStream inputStream;
	/**
	 *	indicate whether this connection
	 *	was used or not.
	 */
	private boolean unused = false;
	/**
	 *	set when a bad request (400) is answered.
	 */
	private boolean retryBadRequest = false;
	/*
	 * Following code is for fallback if more than one
	 * addreess is given to connect
	 */
	/**
	 * the fall back addresses
	 */
	private Vector fallbackUrls;
	/**
	 * Flag indicates whether we have fallback addres or not
	 */
	private boolean hasFallbackUrls = false;
	private boolean proxyAuthPending = false;
	private IceHandler handler;
	CachedObject cachedObject;
	private IOException pendingException;

	static {
		// HTTP dates are written in GMT, so the formatter must not use the local zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String ver = System.getProperty("ice.net.httpVersion");
		if (ver != null) {
			if (ver.equals("1.0"))
				httpVersion = 10;
			else if (ver.equals("1.1"))
				httpVersion = 11;
		}
		System.out.println("Http version used is " + httpVersion);
	}

	public static void setCacheManager(CacheManager cm) {
		cacheMgr = cm;
	}

	public static void setConnectionManager(ConnectionManager connMgr) {
		connectionMgr = connMgr;
	}

	public static ConnectionManager getConnectionManager() {
		return connectionMgr;
	}

	public static CacheManager getCacheManager() {
		return cacheMgr;
	}

	public static void setAuthenticationManager(AuthenticationManager am) {
		authManager = am;
	}

	public static AuthenticationManager getAuthenticationManager() {
		return authManager;
	}

	public static void setCookieManager(CookieManager cm) {
		cookieMgr = cm;
	}

	public static CookieManager getCookieManager() {
		return cookieMgr;
	}

	public static void removeCookieManager() {
		cookieMgr = null;
	}

	public boolean usingProxy() {
		if (currentProxy == null)
			return false;
		else
			return true;
	}

	/**
	 * Must be called before connect. It recomputes host and port: the proxy's own, or the URL's
	 * with the scheme default when the URL gives none.
	 */
	public void setProxy(Proxy p) {
		if (connected)
			throw new IllegalAccessError("Already connected");
		this.currentProxy = p;
		if (currentProxy == null) {
			this.host = url.getHost();
			this.port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
			return;
		} else {
			this.host = currentProxy.getHost();
			this.port = currentProxy.getPort();
		}

	}

	public Proxy getProxy() {
		return currentProxy;
	}

	public static ProxyManager getProxyManager() {
		return proxyMgr;
	}

	public static void setProxyManager(ProxyManager p) {
		proxyMgr = p;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The agent is taken from ice.browser.http.agent, then http.agent, then PRODUCT_NAME. It is
	 * written into the shared static defaults, so it reaches every later connection.
	 */
	public HttpURLConnection(URL url) {
		super(url);
		String agent = System.getProperty("ice.browser.http.agent");
		if (agent == null)
			agent = System.getProperty("http.agent", PRODUCT_NAME);
		defaultRequestProperties.put("user-agent", agent);
		//
		// Check for redirection addresses and parse them
		// into a queue of Strings to be used in connection.
		//
		parseFallbackUrls(url);
		// Cloned so that request properties set on this connection do not change the shared
		// defaults.
		this.requestProperties = (Hashtable) defaultRequestProperties.clone();
		ProxyManager pm = proxyMgr;
		if (pm != null)
			this.currentProxy = pm.whatProxy(this.url.getHost());
		if (currentProxy == null) {
			this.host = this.url.getHost();
			this.port = this.url.getPort() < 0
					? getDefaultPort()
					: this.url.getPort();
		} else {
			this.host = this.currentProxy.getHost();
			this.port = this.currentProxy.getPort();
		}
	}

	private void parseFallbackUrls(URL url) {
		String colaUrl = url.toString();
		int firstUrlStart = colaUrl.lastIndexOf("http://");
		int firstUrlEnd = colaUrl.indexOf("?");
		if (firstUrlStart > 0 && firstUrlEnd == -1) {
			//more then one address and get option.
			hasFallbackUrls = true;
			if (fallbackUrls == null)
				fallbackUrls = new Vector();
			else
				fallbackUrls.removeAllElements();
			int i = 0;
			int previousUrlStart = 0;
			int nextUrlStart = 0;
			while (nextUrlStart != -1) {
				nextUrlStart = colaUrl.indexOf("http://", previousUrlStart + 1);
				if (nextUrlStart != -1) {
					try {
						URL u = null;
						if (previousUrlStart != nextUrlStart) {
							u = new URL(
									colaUrl.substring(previousUrlStart, nextUrlStart));
							fallbackUrls.addElement(u);
						}
					} catch (Exception e) {
					}
					i++;
					previousUrlStart = nextUrlStart;
				}
			}
			//if we have more than one address
			try {
				URL u = null;
				u = new URL(
						colaUrl.substring(previousUrlStart, colaUrl.length()));
				//now we add parsed urls to the necessary data structures
				fallbackUrls.addElement(u);
				fallbackUrls.addElement(new URL(colaUrl));
			} catch (Exception e) {
			}
			this.url = (URL) fallbackUrls.elementAt(fallbackUrls.size() - 1);
			//then set primary url to the last element and drop it from the queue
			fallbackUrls.removeElementAt(fallbackUrls.size() - 1);
		} else {
			//if we only have one address
			this.url = this.url;
		}
	}

	/**
	 * Reading the type forces the request. A failure is kept in pendingException and rethrown by
	 * the next getInputStream, while this call returns null.
	 */
	public String getContentType() {
		try {
			if (!connected) {
				getInputStream();
			}
		} catch (IOException e) {
			pendingException = e;
			return null;
		}
		int index = headerKeys.indexOf("content-type");
		if (index == -1)
			return null;
		else
			return (String) headerValues.elementAt(index);
	}

	public void connect() throws IOException {
		if (connected)
			return;
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(url.getHost(), url.getPort());
		}
		InetAddress currentAddr = null;
		// When a host does not resolve, the next fallback URL's host and port are tried. The
		// UnknownHostException is rethrown once the list is empty.
		if (hasFallbackUrls) {
			boolean resolved = false;
			while (!resolved) {
				try {
					currentAddr = InetAddress.getByName(this.host);
					resolved = true;
				} catch (UnknownHostException uhe) {
					/*
					 *      try the next available address
					 */
					System.out.println(uhe);
					if (fallbackUrls != null && fallbackUrls.size() > 0) {
						url = (URL) (fallbackUrls.elementAt(0));
						this.host = url.getHost();
						this.port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
						fallbackUrls.removeElementAt(0);
					} else
						throw uhe;
				}
			}
			connection = (BasicConnection) connectionMgr
					.getConnection(this, this.url, currentAddr, this.port);
			connected = true;
			return;
		}
		currentAddr = InetAddress.getByName(this.host);
		connection = (BasicConnection) connectionMgr
				.getConnection(this, this.url, currentAddr, this.port);
		// Marked connected only once a connection is made, so a failed attempt can be repeated.
		connected = true;
	}

	/**
	 * Lets the IOException escape unchecked, so callers need not declare it.
	 */
	Socket createSocket(InetAddress addr, int port) {
		try {
			return new Socket(addr, port);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	protected int getDefaultPort() {
		if (this.url.getProtocol().equals("https"))
			return 443;
		else
			return 80;
	}

	/**
	 * An IOException from either step is ignored. connected is cleared only when both steps
	 * succeed.
	 */
	public void disconnect() {
		try {
			if (connection != null)
				connection.disconnect(this);
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			this.connected = false;
		} catch (IOException ioe) {
		}
	}

	/**
	 * Each pass applies cookies, then authentication, then proxy authentication, then the cache,
	 * and only then connects. There are at most 5 retries after a 400 and at most 10 redirects. A
	 * 304 is answered from the cache when it holds the URL, while 403 and 404 throw.
	 */
	public InputStream getInputStream() throws IOException {
		if (pendingException != null)
			throw pendingException;
		Authentication auth = null;
		boolean finished = false;
		int numClientBadRequestRetries = 0;
		int numRedirects = 0;
		if (this.inputStream != null)
			return inputStream;
		if (!this.doInput) {
			throw new ProtocolException(
					"Cannot read from URLConnection if doInput=false (call setDoInput(true))");
		}
		while (!finished) {
			boolean crossOriginRedirect = false;
			CookieManager cm = cookieMgr;
			if (cm != null) {
				try {
					cm.applyAllCookies(url, this);
				} catch (Throwable t) {
				}
			}
			AuthenticationManager authm = authManager;
			if (authm != null) {
				if (auth == null) {
					auth = authm.applyAuthentication(this.url, this);
					if (auth != null) {
						auth.giveUp();
					}
				}
				// A proxy's credentials go only in Proxy-Authorization, never to the origin.
				if (auth != null && !auth.isProxyAuth()) {
					// Disconnect first, because setRequestProperty throws once connected.
					if (this.connected)
						disconnect();
					this.setRequestProperty("Authorization",
							auth.getAuthString());
				}
			}
			// add proxy authentication to the request; the previous pass's is dropped first, so a
			// pass without a proxy, as after a redirect to a host reached directly, sends none
			Authentication proxyAuth = null;
			if (this.proxyAuthPending) {
				requestProperties.remove("proxy-authorization");
				this.proxyAuthPending = false;
			}
			if (currentProxy != null) {
				proxyAuth = currentProxy.getProxyAuthentication();
				if (proxyAuth != null) {
					if (this.connected)
						disconnect();
					this.setRequestProperty("Proxy-Authorization",
							proxyAuth.getAuthString());
					this.proxyAuthPending = true;
				}
			}
			// A fresh cache hit returns before any connection is made.
			InputStream cis = tryCache();
			if (cis != null) {
				return cis;
			}
			connect();
			if (connection != null) {
				inputStream = connection.getInputStream(this);
			}
			if (responseCode == 304 && cachedObject != null) {
				// find the cached object
				return useCachedResponse();
			}
			if (responseCode == 403) {
				throw new ForbiddenException("Server refuses to serve document");
			}
			if (responseCode == 404) {
				throw new URLNotFoundException("Document not found on server");
			}
			int group = responseCode / 100;
			// Moves to the next fallback address for any status other than 200, 3xx or 400, and
			// recomputes host and port the same way the constructor does.
			if ((hasFallbackUrls)&&(responseCode != 200)&&(group != 3)
					&&(responseCode != 400)&&
					(fallbackUrls.size() > 0)) {
				// switch to the next fallback address
				url = (URL) (fallbackUrls.elementAt(0));
				fallbackUrls.removeElementAt(0);
				headerKeys.removeAllElements();
				headerValues.removeAllElements();
				ProxyManager pm = proxyMgr;
				if (pm != null)
					this.currentProxy = pm.whatProxy(url.getHost());
				if (currentProxy == null) {
					this.host = url.getHost();
					this.port = url.getPort() < 0
							? getDefaultPort()
							: url.getPort();
				} else {
					this.host = this.currentProxy.getHost();
					this.port = this.currentProxy.getPort();
				}
				if (port == -1)
					port = 80;
				disconnect();
				continue;
			}
			if (responseCode == 200 && proxyAuthPending) {
				this.proxyAuthPending = false;
				proxyAuth.setConfirmed(true);
			}
			cm = cookieMgr;
			if (cm != null) {
				cm.extractAllCookies(url, this);
			}
			// Local copy of the status, used by every check below in this pass.
			int responseCode = this.responseCode;
			if (responseCode == 400) {
				if (numClientBadRequestRetries < 5) {
					// 400 - bad request.
					retryBadRequest = true;
					numClientBadRequestRetries++;
					headerKeys.removeAllElements();
					headerValues.removeAllElements();
					disconnect();
					continue;
				}
			}
			// Follows 300 to 305, except 304. A relative Location is resolved against the current
			// URL.
			if ((responseCode >= 300)
					&&(responseCode <= 305)
					&&(responseCode != 304)
					&&followRedirects) {
				String location = getHeaderField("Location");
				if (location != null && numRedirects < 10) {
					try {
						URL previousUrl = this.url;
						try {
							this.url = new URL(getURL(), location);
						} catch (MalformedURLException mue) {
							try {
								String tmp = this.url.toString();
								String tmp1 = tmp
										.substring(0, tmp.indexOf("?"));
								String tmp2 = tmp1.substring(
										0,
										tmp1.lastIndexOf("/")
												+ 1);
								tmp2 = tmp2 + location;
								this.url = new URL(tmp2);
							} catch (Exception e) {
								/*
								 * if the try after fails too, throw the
								 *	origina exception.
								 */
								throw mue;
							}
						}
						ProxyManager pm = proxyMgr;
						if (pm != null)
							this.currentProxy = pm.whatProxy(this.url
									.getHost());
						if (currentProxy == null) {
							this.host = this.url.getHost();
							this.port = this.url.getPort() < 0
									? getDefaultPort()
									: this.url.getPort();
						} else {
							this.host = this.currentProxy.getHost();
							this.port = this.currentProxy.getPort();
						}
						if (port == -1)
							port = 80;
						// clear the header keys
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
						disconnect();
						// 301, 302 and 303 continue as a GET. The body and its length and type
						// headers are dropped so they are not resent.
						if (responseCode == 301 | responseCode == 302
								|| responseCode == 303) {
							/*
							* We are doing a GET, so make sure we
							*  null out the request body and delete
							*  related headers		
							*/
							requestBody = null;
							this.wasPosted = false;
							method = "GET";
							requestProperties.remove("content-length");
							requestProperties.remove("content-type");
						}
						numRedirects++;
						// Authorization is removed when scheme, host or effective port change.
						// auth is cleared at the end of the pass, so the manager is asked again
						// for the new URL.
						if (!sameOrigin(previousUrl, this.url)) {
							// credentials belong to the original origin only
							requestProperties.remove("authorization");
							crossOriginRedirect = true;
						}
					} catch (MalformedURLException mue) {
						finished = true;
					}
				} else {
					finished = true;
				}
			} else {
				finished = true;
			}
			// On 401 or 407 the rejected credentials are removed and new ones are extracted. The
			// request is repeated unless giveUp() reports true.
			if (responseCode != 401 && responseCode != 407) {
				if (auth != null)
					authm.acknowledgeAuthentication(auth);
			} else {
				AuthenticationManager am = authManager;
				if (am != null) {
					am.removeBadAuthentication(auth);
					auth = am.extractAuthentication(url, this);
					if (responseCode == 407 && currentProxy != null) {
						this.currentProxy.setProxyAuthentication(auth);
						auth.setConfirmed(false);
					}
					if (!auth.giveUp()) {
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
						disconnect();
						finished = false;
					} else {
						finished = true;
						am.removeAuthentication(auth);
					}
				}
			}
			if (crossOriginRedirect)
				auth = null;
		}
		return inputStream;
	}

	private static boolean sameOrigin(URL a, URL b) {
		int portA = a.getPort() < 0 ? a.getDefaultPort() : a.getPort();
		int portB = b.getPort() < 0 ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& a.getHost().equalsIgnoreCase(b.getHost())
				&& portA == portB;
	}

	/**
	 * If isFresh() is true, the cached headers are replayed and 200 is reported with no network
	 * traffic. Otherwise the ETag, or else the Last-modified value, is set as a conditional request
	 * header.
	 */
	private InputStream tryCache() {
		CacheManager cm = cacheMgr;
		if (cm != null) {
			cachedObject = cm.findCachedObject(this.url, this);
			if (cachedObject != null) {
				// Cached object ready - do not send the request
				// over the wire.	
				if (cachedObject.isFresh()) {
					ByteArrayInputStream bis = new ByteArrayInputStream(
							cachedObject.data);
					for (int i = 0; i < cachedObject.headerKeys.length; i++) {
						parseHeaderLine(cachedObject.headerKeys[i] + ":"
								+ cachedObject.headers[i]);
					}
					this.responseCode = 200;
					this.responseMessage = "OK";
					return bis;
				}
				String etag = cachedObject.getHeader("etag");
				if (etag != null) {
					requestProperties.put("if-none-match", etag);
				} else {
					String lastModified = cachedObject.getHeader("Last-modified");
					if (lastModified == null) {
						lastModified = new String("");
					}
					requestProperties.put("if-modified-since", lastModified);
				}
			}
		}
		return null;
	}

	/**
	 * A 304 reuses the cachedObject found in this same pass. The entry is refreshed from the
	 * response's Last-Modified before the cached headers are replayed as a 200.
	 */
	private InputStream useCachedResponse() {
		cachedObject.setRecieved(System.currentTimeMillis());
		//update cache; a 304 without Last-Modified keeps the entry's own
		Date lastModified = Util.parseDate(getHeaderField("Last-Modified"));
		if (lastModified != null)
			cachedObject.setLastModified(lastModified.getTime());
		ByteArrayInputStream bis = new ByteArrayInputStream(cachedObject.data);
		for (int i = 0; i < cachedObject.headerKeys.length; i++) {
			parseHeaderLine(cachedObject.headerKeys[i] + ":"
					+ cachedObject.headers[i]);
		}
		this.responseCode = 200;
		this.responseMessage = "OK";
		return bis;
	}

	void init(IceHandler h) {
		handler = h;
	}

	public void remove() {
		if (handler != null) {
			handler.remove(this);
			handler = null;
		}
	}

	/**
	 * Switches the method to POST. It is not allowed once input has been read. The body is
	 * buffered in memory and sent by writeRequest.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (!doOutput)
			throw new ProtocolException(
					"cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		method = "POST";
		if (this.inputStream != null)
			throw new ProtocolException(
					"Cannot write output after reading input.");
		connect();
		//we should ensure that a connection exists
		if (requestBody == null)
			requestBody = new ByteArrayOutputStream();
		this.wasPosted = true;
		return requestBody;
	}

	public InputStream getErrorStream() {
		if (errorAllowed && connected && errorStatus)
			return inputStream;
		else
			return null;
	}

	/**
	 * Keys are lowercased, so lookups ignore case. Once connected, a change throws
	 * IllegalAccessError.
	 */
	public void setRequestProperty(String key, String value) {
		if (connected)
			throw new IllegalAccessError("Already connected");
		requestProperties.put(key.toLowerCase(), value);
	}

	public void setRequestProperty(String key, Date date) {
		if (connected)
			throw new IllegalAccessError("Already connected");
		synchronized (dateFormat) {
			requestProperties.put(key.toLowerCase(), dateFormat.format(date));
		}
	}

	public String getRequestProperty(String key) {
		return (String) requestProperties.get(key.toLowerCase());
	}

	public static void setDefaultRequestProperty(String key, String value) {
		defaultRequestProperties.put(key.toLowerCase(), value);
	}

	public static String getDefaultRequestProperty(String key) {
		return (String) defaultRequestProperties.get(key.toLowerCase());
	}

	/**
	 * method as of de Java Spec
	 */
	public void setIfModifiedSince(long ifModifiedSince) {
		if (connected)
			throw new IllegalAccessError("Already connected");
		this.ifModifiedSince = ifModifiedSince;
		// Also sends the value as an if-modified-since header in GMT.
		synchronized (dateFormat) {
			setRequestProperty("if-modified-since",
					dateFormat.format(new Date(ifModifiedSince)));
		}
	}

	/**
	 * Connects if needed. A connect failure is ignored and the lookup simply returns null. Keys
	 * are matched in lowercase.
	 */
	public String getHeaderField(String key) {
		if (!connected) {
			try {
				this.connect();
			} catch (IOException e) {
			}
		}
		int x = headerKeys.indexOf(key.toLowerCase());
		if (x > -1)
			return (String) headerValues.elementAt(x);
		else
			return null;
	}

	public int getHeaderCount() {
		return headerKeys.size();
	}

	public String getHeaderField(int i) {
		if (i >= headerValues.size())
			return null;
		return (String) headerValues.elementAt(i);
	}

	public String getHeaderFieldKey(int i) {
		if (i >= headerKeys.size())
			return null;
		return (String) headerKeys.elementAt(i);
	}

	/**
	 * Guarded by the security manager because the setting is static and applies to every
	 * connection.
	 */
	public static void setFollowRedirects(boolean b) {
		SecurityManager security = System.getSecurityManager();
		if (security != null)
			security.checkSetFactory();
		followRedirects = b;
	}

	public static boolean getFollowRedirects() {
		return followRedirects;
	}

	/**
	 * Sends the request on the connection's stream before its response is read.
	 */
	void setOutputStream(OutputStream out) {
		writeRequest(out);
	}

	/**
	 * Through a non-tunnelling proxy the request line carries the absolute URL. Otherwise it
	 * carries the path, with an empty path sent as "/". https always tunnels and always uses
	 * HTTP/1.0 in that form.
	 */
	void writeRequest(OutputStream out) {
		boolean useProxyForTunneling = false;
		if (currentProxy != null) {
			useProxyForTunneling = currentProxy.isTunneling();
			if (this.url.getProtocol().equals("https"))
				useProxyForTunneling = true;
		}
		StringBuffer header = new StringBuffer();
		if (currentProxy != null && !useProxyForTunneling) {
			if (httpVersion == 10) {
				//This using http 1.0
				header.append(method + " " + this.url.toString() + " HTTP/1.0\r\n");
			} else {
				header.append(method + " " + this.url.toString() + " HTTP/1.1\r\n");
			}
		} else {
			String reqString = url.getFile();
			if("".equals(reqString))
				reqString = "/";
			if ((httpVersion == 10)||(this.url.getProtocol().equals("https")))
				//We must use http 1.0 for ssl connect
				header.append(method + " " + reqString + " HTTP/1.0\r\n");
			else
				header.append(method + " " + reqString + " HTTP/1.1\r\n");
		}
		// The Host header carries no port.
		header.append("host: " + this.url.getHost() + "\r\n");
		byte[] bod = null;
		if (requestBody != null) {
			bod = requestBody.toByteArray();
			// Content-Length is recomputed from the buffered body on every write. The type is
			// guessed from the bytes only when none was set.
			requestProperties
					.put("content-length", String.valueOf(bod.length));
			if (requestProperties.get("content-type") == null) {
				//guess the type
				String type;
				try {
					type = URLConnection
							.guessContentTypeFromStream(new ByteArrayInputStream(
									bod));
				} catch (IOException ioe) {
					throw sneakyThrow(ioe);
				}
				if (type != null) {
					requestProperties.put("content-type", type);
				}
			}
		}
		//adding header for connection, definitely ignoring keep-alive !		
		requestProperties.put("Connection", "Close");
		requestProperties.put("Accept", "*/*");
		Enumeration e = requestProperties.keys();
		while (e.hasMoreElements()) {
			String tmpKey = (String) e.nextElement();
			String tmpValue = (String) requestProperties.get(tmpKey);
			if (tmpKey.equals("cookie"))
				header.append("Cookie: " + headerText(tmpValue) + "\r\n");
			else
				header.append(headerText(tmpKey) + ": " + headerText(tmpValue)
						+ "\r\n");
		}
		header.append("\r\n");
		byte[] headBuf = header.toString().getBytes();
		if (requestBody != null) {
			byte[] tmp = headBuf;
			// The body is followed by an extra CRLF. A 10-byte body adds 12 bytes after the
			// headers.
			headBuf = new byte[tmp.length + bod.length + 2];
			System.arraycopy(tmp, 0, headBuf, 0, tmp.length);
			System.arraycopy(bod, 0, headBuf, tmp.length, bod.length);
			headBuf[headBuf.length - 2] = 13;
			headBuf[headBuf.length - 1] = 10;
		}
		try {
			out.write(headBuf, 0, headBuf.length);
		} catch (IOException ioe) {
			throw sneakyThrow(ioe);
		}
	}

	/**
	 * CR and LF become spaces, so a value cannot end its line and start another header.
	 */
	private static String headerText(String s) {
		return s.replace('\r', ' ').replace('\n', ' ');
	}

	public boolean wasPosted() {
		return this.wasPosted;
	}

	/**
	 * "HTTP/1.1 200 OK" gives major 1, minor 1, code 200 and message "OK". The code must be
	 * exactly three digits, and the reason phrase may be absent. A malformed line throws
	 * ProtocolException.
	 */
	void parseStatusLine(String s) throws ProtocolException {
		/*
		 * The first line of a Response message is the Status-Line, consisting
		 * of the protocol version followed by a numeric status code and its
		 * associated textual phrase, with each element separated by SP 	
		 * characters.
		 * Status-Line =	HTTP-Version SP Status-Code SP Reason-Phrase CRLF 
		 */
		try {
			if (!s.startsWith("HTTP/")) {
				throw new ProtocolException(
						"Wrong status line: http version missing");
			}
			// Parse the HTTP Version
			int hm = 0;
			int hn = 0;
			char c;
			int s_pos = 5;
			c = s.charAt(s_pos++);
			while (Character.isDigit(c)) {
				hm = hm * 10 + Integer.parseInt(new Character(c).toString());
				c = s.charAt(s_pos++);
			}
			this.httpMajor = hm;
			if (c != '.')
				throw new ProtocolException(
						"Wrong status line: wrong http version");
			c = s.charAt(s_pos++);
			while (Character.isDigit(c)) {
				hn = hn * 10 + Integer.parseInt(new Character(c).toString());
				c = s.charAt(s_pos++);
			}
			this.httpMinor = hn;
			if (c != ' ')
				throw new ProtocolException(
						"Wrong status line: wrong http version");
			else {
				this.responseCode = 0;
				try {
					c = s.charAt(s_pos++);
					this.responseCode += Integer.parseInt(new Character(c)
							.toString()) * 100;				
					// At this point responseCode holds only the hundreds digit, so every 4xx and
					// 5xx status sets errorStatus.
					if (this.responseCode == 400 || this.responseCode == 500)
						this.errorStatus = true;
					c = s.charAt(s_pos++);
					this.responseCode += Integer.parseInt(new Character(c)
							.toString()) * 10;
					c = s.charAt(s_pos++);
					this.responseCode += Integer.parseInt(new Character(c)
							.toString());
				} catch (NumberFormatException e) {
					throw new ProtocolException(
							"Wrong status line: wrong satus code");
				}
				// accept protocols that do not have the Reason-Phrase field 	
				if ((s.length() > s_pos + 1)) {
					c = s.charAt(s_pos++);
					if (c != ' ')
						throw new ProtocolException(
								"Wrong status line: wrong status code");
				}
				this.responseMessage = s.substring(s_pos, s.length()).trim();
			}
			/*
			 * We place the response line into headerkeys/-values and we call it
			 *	"statusline"
			 */
			this.headerKeys.addElement("statusline");
			this.headerValues.addElement(s);
		} catch (ProtocolException pe) {
			throw sneakyThrow(pe);
		}
	}

	/**
	 * Returns false when there is no colon or the colon comes first. Keys are trimmed and
	 * lowercased. Repeated headers are kept as separate entries, except content-type.
	 */
	public boolean parseHeaderLine(final String s) {
		int colon = s.indexOf(":");
		if (colon > 0) {
			if (shouldAppendHeader(s.substring(0, colon).trim()
					.toLowerCase(), s.substring(colon + 1).trim())) {
				headerKeys.addElement(s.substring(0, colon).trim()
						.toLowerCase());
				headerValues.addElement(s.substring(colon + 1).trim());
			}
			return true;
		} else
			return false;
	}

	/**
	 * This method checks whether we have the same entry in more than one
	 * type we always use the last content type. 
	 */
	private boolean shouldAppendHeader(String key, String value) {
		if ("content-type".equalsIgnoreCase(key)
				&& headerKeys.indexOf("content-type") != -1) {
			int index = headerKeys.indexOf("content-type");
			int valIndex = headerValues.indexOf(getHeaderField("content-type"));
			headerKeys.setElementAt(key, index);
			headerValues.setElementAt(value, valIndex);
			return false;
		} else
			return true;
	}

	/**
	 * This static method add cookies to cookie manager.
	 */
	public static void hidden_addCookie(URL u, String cookieString) {
		CookieManager cm = cookieMgr;
		if (cm != null) {
			Cookie cookie = Cookie.parseFromString(u, cookieString);
			if (cookie != null) {
				cm.addCookie(cookie);
			}
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
