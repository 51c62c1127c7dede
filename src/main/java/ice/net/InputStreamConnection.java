package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream to work with a CacheManager.  It implements
 * the Connection interface as well as providing a getInputStream method
 * that wraps the InputStream in a CachedInputStream used
 * with the CacheManager.
 */


class InputStreamConnection implements Connection {

	CachedInputStream cachedStream;
	InputStream stream;
	java.net.HttpURLConnection connection;
	CacheManager cacheMgr;

	/**
	 * Creates an InputStreamConnection with the given InputStream and 
	 * CacheManager.
	 */
	public InputStreamConnection(InputStream in, CacheManager mgr) {
		stream = in;
		cacheMgr = mgr;
	}

	/**
	 * If the InputStream has more data, the InputStreamConnection pieces it
	 * together and pushes it to the CacheManager's CachedInputStream to be
	 * used by the CachedObject creator.
	 */
	public synchronized boolean moreData() throws IOException {
		// Each call reads at most 32768 bytes, which are forwarded as one chunk.
		byte[] buffer = new byte[32768];

		// getInputStream must be called first, and close clears the stream, so calling after close
		// fails.
		if (cachedStream == null)
			throw new IOException();

		// A read of zero bytes still counts as more data.
		int amount = stream.read(buffer, 0, buffer.length);
		if (amount != -1)	{
			cachedStream.pushData(buffer, 0, amount);
			return true;
		}
		return false;
	}

	/**
	 * This method closes the InputStream and drops the CachedInputStream.
	 */ 
	public void close() throws IOException {
		// close is not synchronized, so it can run while moreData is reading.
		stream.close();
		cachedStream = null;
	}

	/**
	 * Returns the CachedInputStream that provides the Cache with the data,
	 * creating it on first use.
	 */
	synchronized InputStream getInputStream( java.net.HttpURLConnection conn) {
		// The connection is replaced on every call, but only the first call's connection goes into
		// the cached stream.
		connection = conn;

		if (cachedStream != null) 
			return cachedStream;
		else {
			cachedStream = new CachedInputStream(connection, cacheMgr, this, null, 0, 0);
			return cachedStream;
		}
	}
}
