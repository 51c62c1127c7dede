/*
 * Keeps an ordered list of named caches, with index 0 as the highest priority, and a name lookup
 * table, and decides which HTTP responses are stored and where. submit turns a connection's
 * headers and body into a CachedObject, drops responses that must not be stored, and places the
 * object in the first cache large enough for it. findCachedObject and getCachedContent look a URL
 * up in priority order and move a lower-priority hit into the first cache, while wasDeleted takes
 * an evicted object and passes it one level down. URLs are compared with any fragment removed, and
 * the clock skew against the server's Date header is measured once and shared by all later
 * objects.
 */
package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CacheManager {
    /**
     * Looks caches up by name for getCache, removeCache, clearCache and clearExpired.
     */
    Hashtable cacheMap;
    /**
     * Priority order used for lookup, storage and eviction; index 0 is searched first and receives
     * promoted hits.
     */
    Vector caches;
    /**
     * Off by default, so submit stores nothing until useCache(true) is called.
     */
    boolean useCache;
    /**
     * Server clock skew in milliseconds; -1 means it has not been measured yet.
     */
    long dateSkew;
    
    public CacheManager() {
        cacheMap = new Hashtable();
        caches = new Vector();
        useCache = false;
        dateSkew = -1L;
    }
    
    /**
     * The index is a priority position; an index out of range gives null.
     */
    public Cache getCache(int i) {
        if (i >= 0 && i < caches.size()) {
            return (Cache) caches.elementAt(i);
        }
        return null;
    }
    
    public void addCache(Cache c) {
        c.setManager(this);
        cacheMap.put(c.getName(),c);
        // New caches take the lowest priority. A second cache with an existing name replaces the
        // map entry but still adds another list entry.
        caches.addElement(c);
    }
    
    public Cache removeCache(String name) {
        Cache c;
        c = (Cache) cacheMap.get(name);
        cacheMap.remove(name);
        if (c != null) {
            // The position is found by name in the list, so this still works after the map entry
            // is gone.
            caches.removeElementAt(getPriority(c));
        }
        return c;
    }
    
    /**
     * Matches by name, not identity, and gives -1 for null or an unlisted cache.
     */
    public int getPriority(Cache cache) {
        int i;
        int size;
        String name;
        
        if (cache == null) {
            return -1;
        }
        name = cache.getName();
        size = caches.size();
        for (i = 0; i < size; i++) {
            if (name.equals(((Cache) caches.elementAt(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
    
    public Cache getCache(String name) {
        return (Cache) cacheMap.get(name);
    }
    
    public void useCache(boolean flag) {
        useCache = flag;
    }
    
    public boolean isCacheOn() {
        return useCache;
    }
    
    public boolean clearCache(String name) {
        if (cacheMap.containsKey(name) == false) {
            return false;
        }
        ((Cache) cacheMap.get(name)).clear();
        return true;
    }
    
    public void clearAllCaches() {
        Enumeration e;
        
        // Walks the map rather than the priority list.
        e = cacheMap.elements();
        while (e.hasMoreElements()) {
            ((Cache) e.nextElement()).clear();
        }
    }
    
    public boolean clearExpired(String name) {
        if (cacheMap.containsKey(name) == false) {
            return false;
        }
        ((Cache) cacheMap.get(name)).clearExpired();
        return true;
    }
    
    public void clearAllExpired() {
        Enumeration e;
        
        e = cacheMap.elements();
        while (e.hasMoreElements()) {
            ((Cache) e.nextElement()).clearExpired();
        }
    }

    protected void removeURL(java.net.URL url) {
        // Stored objects are keyed without the fragment.
        String key = url.toString();
        if (key.indexOf('#') != -1) key = key.substring(0,key.indexOf('#'));
        // Deleted from every cache, since a URL may sit at any level.
        Enumeration e = cacheMap.elements();
        while (e.hasMoreElements()) {
            ((Cache) e.nextElement()).delete(key,false);
        }       
    }
    
    CachedObject findCachedObject(java.net.URL url, CacheCallback cb) {
        boolean found = false;
        Cache cache = null;
        CachedObject cao = null;
        String url_string = url.toString();
        int size;
        int lowest = -1;
        int i;
        
        // Only a request Cache-Control equal to no-cache as a whole, ignoring case, bypasses the
        // cache, and it also purges the URL from every cache.
        String cacheControl = cb.getRequestProperty("Cache-Control".toLowerCase());

        if (cacheControl != null && "no-cache".equalsIgnoreCase(cacheControl)) {
            removeURL(url);
            return null;
        }
        
        // The fragment is removed so the key matches those built by createCachedObject.
        if (url_string.indexOf('#') != -1) {
            url_string = url_string.substring(0,url_string.indexOf('#'));
        }
        size = caches.size();
        for (i = 0; i < size; i++) {
            cache = (Cache) caches.elementAt(i);
            // A cache that reports the key but returns null is skipped, and the search goes on.
            if (cache.has(url_string)) {
                cao = cache.get(url_string);
                if (cao != null) {
                    lowest = i;
                    found = true;
                    break;
                }
            }
        }
        // cache still refers to the cache the loop stopped in. For example, a hit at index 2 is
        // deleted there and submitted to index 0, while a hit at index 0 is left where it is.
        if (lowest > 0) {
            // Promote the hit to the highest-priority cache
            cache.delete(url_string,false);
            getPriority(cache);
            ((Cache) caches.elementAt(0)).submit(cao);
        }
        if (found == false) {
            return null;
        }
        return cao;
    }
    
    /**
     * Returns null on a miss. Each stored header is replayed to the callback as "key:value" before
     * the body stream is returned, so the caller sees the stored response headers.
     */
    public InputStream getCachedContent(java.net.URL url, CacheCallback cb) {
        CachedObject cao = findCachedObject(url,cb);
        int i;
        if (cao == null) {
            return null;
        }
        ByteArrayInputStream bs = new ByteArrayInputStream(cao.data);
        for (i = 0; i < cao.headerKeys.length; i++) {
            cb.parseHeaderLine(cao.headerKeys[i] + ":" + cao.headers[i]);
        }
        return bs;
    }
    
    /**
     * Does nothing while caching is off. Otherwise a response is stored only if none of the rules
     * below clears cacheable.
     */
    public synchronized void submit(byte[] data, java.net.HttpURLConnection con) {
        int responseCode = 0;
        int size;
        Cache cache;
        boolean cacheable = false;
        int mLenCache = 0;
        boolean submitted;

        if (useCache == false) {
            return;
        }
        
        CachedObject cao = createCachedObject(data,con);
        try {
            // A failed lookup leaves code 0, which no rule below rejects.
            responseCode = con.getResponseCode();
        }
        catch (Exception e) {
            responseCode = 0;
        }

        cacheable = true;

        // POST responses, 401 replies and URLs with a query string are never stored.
        if (con.getRequestMethod().equalsIgnoreCase("post") == true) {
            cacheable = false;
        }
        
        if (responseCode == 401) {
            cacheable = false;
        }
        
        if (con.getURL().getFile().indexOf('?') != -1) {
            cacheable = false;
        }
        
        if (cacheable) {
            // Header checks compare the whole value, ignoring case, so a value such as "no-cache,
            // max-age=0" does not match these rules.
            if (hasHeader(cao,"Pragma","no-cache") == true) {
                cacheable = false;
            }
        }
        if (cacheable) {
            if (hasHeader(cao,"cache-control","no-cache") == true) {
                cacheable = false;
            }
        }
        if (cacheable) {
            if (hasHeader(cao,"cache-control","no-store") == true) {
                cacheable = false;
            }
        }
        if (cacheable) {
            if (hasHeader(cao,"cache-control","private") == true) {
                cacheable = false;
            }
        }
        if (cacheable) {
            if (hasHeader(cao,"cache-control","must-revalidate") == true) {
                cacheable = false;
            }
        }
        
        if (cacheable) {
            int i;
            size = caches.size();
            submitted = false;
            // For example, a 1000-byte body with header values "text/html" and "1000" counts as
            // 1000 + 2*9 + 2*4 = 1026.
            mLenCache = computeSize(cao);

            // The object goes to the first cache in priority order whose limit exceeds that size;
            // if no cache is large enough it is not stored.
            for (i = 1; i <= size && submitted == false; i++) {
                cache = (Cache) caches.elementAt(i-1);
                if (cache.getMaxSize() > mLenCache) {
                    cache.submit(cao);
                    submitted = true;
                }
            }
        }
    }

    /**
     * True only if some header with this name, ignoring case, has exactly this value, ignoring
     * case.
     */
    private boolean hasHeader(CachedObject cao, String header, String value) {
        for (int i = 0; i < cao.headerKeys.length; i++) {
            if (cao.headerKeys[i].equalsIgnoreCase(header)) {
                if (cao.headers[i].equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void status() {
        Enumeration e;
        Cache c;
        e = cacheMap.elements();
        while (e.hasMoreElements()) {
            c = (Cache) e.nextElement();
            System.out.println("Cache is " + c.getName() + " Max" + c.getMaxSize() + " Used " + c.getCurrentSize());
        }
    }
    
    /**
     * null counts as expired. A max-age header value is passed to checkExpired as milliseconds.
     */
    public boolean isExpired(CachedObject cao) {
        if (cao != null) {
            String cacheControl;
            cacheControl = cao.getHeader("max-age");
            long maxAge = (cacheControl == null) ? -1 : new Long(cacheControl).longValue();
            return checkExpired(cao.expires,cao.recieved,cao.lastModified,maxAge);
        }
        return true;
    }

    public boolean isExpired(long expires, long recieved, long lmod, long maxAge) {
        return checkExpired(expires,recieved,lmod,maxAge);
    }

    /**
     * All times are in milliseconds. A response received before its last-modified time is never
     * expired, and an Expires date, when present, decides on its own. With no max-age, the object
     * expires once the time since receipt is longer than the time from last modification to
     * receipt. For example, modified 10 h before receipt means expired 10 h after receipt. A
     * max-age, when present, also expires the object once the time since receipt is longer.
     */
    private boolean checkExpired(long expires, long recieved,long lmod, long maxAge) {
        if (recieved < lmod) {
            return false;
        }
        if (expires != -1L) {
            if (expires > System.currentTimeMillis()) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            if (maxAge != -1L) {
                if ((System.currentTimeMillis() - recieved) > maxAge) {
                    return true;
                }
            }
            
            if ((System.currentTimeMillis() - recieved) > (recieved - lmod)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    private final CachedObject createCachedObject(byte[] data, java.net.HttpURLConnection con) {
        int i,length;
        String[] headerKeys;
        String[] headers;
        CachedObject cao;
        
        // Header fields are counted until getHeaderField returns null.
        for (length = 0; con.getHeaderField(length) != null; length++) {
        }
        
        // Header 0 is the status line, so it is skipped
        headerKeys = new String[length-1];
        headers = new String[length-1];
        for (i = 0; i < length-1; i++) {
            headerKeys[i] = con.getHeaderFieldKey(i+1);
            headers[i] = con.getHeaderField(i+1);
        }
        
        cao = new CachedObject();
        cao.url = con.getURL().toString();
        if (cao.url.indexOf('#') != -1) {
            cao.url = cao.url.substring(0,cao.url.indexOf('#'));
        }
        cao.data = data;
        cao.headerKeys = headerKeys;
        cao.headers = headers;
        cao.lastAccessed = 0L;

        // -1 is the unmeasured marker, so a measured skew of exactly -1 is bumped to 0.
        if (dateSkew == -1L) {
            java.util.Date date;

            date = Util.parseDate(cao.getHeader("Date"));
            // Without a Date header the skew stays unmeasured, for a later response to set.
            if (date != null) {
                // Positive when the local clock is ahead of the server's Date header.
                dateSkew = System.currentTimeMillis() - date.getTime();
                if (dateSkew == -1) dateSkew += 1;
            }
        }

        cao.skew = dateSkew;
        cao.recieved = System.currentTimeMillis();

        Date date;
        String lmod = cao.getHeader("last-modified");
        if (lmod ==  null) {
            // Without a Last-Modified header the object is treated as modified 86,000,000 ms
            // before receipt, so the heuristic in checkExpired expires it 86,000,000 ms after
            // receipt. An unparseable header leaves -1.
            cao.lastModified = cao.recieved - 86000000;
        }
        else {
            cao.lastModified = -1;
            date = Util.parseDate(lmod);
            if (date != null) {
                cao.lastModified = date.getTime();
            }
        }

        // Expires stays -1 when the header is missing or unparseable, which makes checkExpired
        // fall back to max-age and the heuristic.
        lmod = cao.getHeader("Expires");
        if (lmod == null) {
            cao.expires = -1L;
        }
        else {
            cao.expires = -1L;
            date = Util.parseDate(lmod);
            if (date != null) cao.expires = date.getTime();
        }

        // maxAge is read with the date parser and stays -1 when that parse fails.
        lmod = cao.getHeader("max-age");
        if (lmod == null) {
            cao.maxAge = -1;
        }
        else {
            cao.maxAge = -1;
            date = Util.parseDate(lmod);
            if (date != null) cao.maxAge= date.getTime();
        }

        return cao;
    }

    /**
     * Takes an object that the given cache has evicted. If that cache is last in the list, nothing
     * is submitted and the object is dropped.
     */
    public void wasDeleted(CachedObject cao, Cache cache) {
        int id = getPriority(cache);
        Cache priCache;

        id += 1;
        if (id < caches.size()) {
            priCache = (Cache) caches.elementAt(id);
        }
        
        // Move the evicted object down to the next-priority cache
        id = getPriority(cache);
        if (id < caches.size()-1) {
            ((Cache) caches.elementAt(id+1)).submit(cao);
        }
        
    }

    /**
     * Header keys are not counted; each character of a header value adds two.
     */
    private static int computeSize(CachedObject cao) {
        int i = 0;
        int size = 0;

        size = cao.data.length;
        for (i = 0; i < cao.headers.length; i++) {
            size = size + cao.headers[i].length()*2;
        }
        return size;
    }
}
