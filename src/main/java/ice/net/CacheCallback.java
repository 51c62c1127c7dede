package ice.net;

/**
 * The connection a CacheManager reads request properties from and replays cached headers into.
 */
interface CacheCallback {
    String getRequestProperty(String key);

    /**
     * Receives one stored header line at a time, as if it had been read from the server.
     */
    boolean parseHeaderLine(String line);
}
