package ice.net;

/**
 * A store of CachedObjects keyed by URL, kept in priority order by a CacheManager.
 */
public interface Cache {
    /**
     * Set by the CacheManager that keeps this cache's objects in priority order.
     */
    void setManager(CacheManager manager);

    String getName();

    void submit(CachedObject object);

    /**
     * When notify is true the manager is told through wasDeleted.
     */
    void delete(String url, boolean notify);

    boolean has(String url);

    CachedObject get(String url);

    void clear();

    void clearExpired();

    long getMaxSize();

    long getCurrentSize();
}
