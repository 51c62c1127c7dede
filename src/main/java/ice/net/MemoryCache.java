package ice.net;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**  
 * This memory cache stores its entries as CachedObjects in a hash table with
 * a String as a key.
 *
 * The objects stored in the cache are evicted from the cache based on last
 * access.  The victims with the oldest last access are evicted first.
 * Objects in the cache can also expire; the associated CacheManager
 * decides when objects in the cache have expired.
 * 
 */

public class MemoryCache implements Cache {

  /**
   * The limit counts estimated bytes as computed by sizeOf.
   */
  private long maxSize = 1000000L;
  private long currentSize;
  private String name;
  private Hashtable entries = new Hashtable();  // cached Objects	
  private ice.net.CacheManager manager;


     /**
      *  Creates a cache with a maximum size of 1000000 bytes.
      */

     public MemoryCache() {
        name = "default memory cache";   
     }



	/**
	* Sets the associated {@link ice.net.CacheManager CacheManager}
	* 
	*/

	 public void setManager(CacheManager manager) {
   	    this.manager = manager;
	 }



	/**
	* Sets the expiration time for a cached object. First we look for the
	* specified object in the cache and if found that object then the
        * expiration time of the cached object will change to the time
        * specified.
	*/

	 public void setExpires(String key, Date expires) {
	 	CachedObject cObject = (CachedObject)entries.get(key);
	 	if (cObject != null && expires != null) {
			cObject.expires = expires.getTime();
		}
	 } 




	/**
	* Submit a cached object to the cache.  Objects not smaller than the
	* cache are not cached.  An object already in the cache is replaced
	* only if the cached one has expired or the new one is more recently
	* modified.
	* 
	*/


	public void submit (CachedObject object) {
		if (object == null) return;
			// An object whose size equals or exceeds maxSize is never stored.
			if (sizeOf(object) < maxSize)	{
				if (this.has(object.url)) {
					CachedObject oldCached = get(object.url);
					// A fresh copy already present is kept unless the new object's Last-Modified
					// date is later.
					if (isExpired(oldCached))	{
						removeEntry(object.url);
						addEntry(object);
					}
					else if (isModified(object))	{
						removeEntry(object.url);
						addEntry(object);
					}
				}
				else
					 addEntry(object);
			}
	} 




	/**
	*  Deletes a cached object that corresponds to a given key.  If there
	*  is a CacheManager associated with the cache, it is notified when
	*  the object is removed.
	*/

	public void delete (String key, boolean delete) {
		if (has(key))	{
			CachedObject object = get(key);
			removeEntry(key);
			// The manager is told only when delete is true, so callers can drop an entry without
			// notice.
			if (manager != null && delete)
				manager.wasDeleted(object, this);
		}
	}



	/**
	*  This method returns true if a given CachedObject has been
	*  updated more recently than the original version.
	*/

	private boolean isModified (CachedObject object)	{

		// isModified is only called after has() confirmed an entry for this url.
		String pDate = ((CachedObject)entries.get(object.url)).getHeader("Last-Modified");
		String nDate = object.getHeader("Last-Modified");

		Date previous = Util.parseDate(pDate);
		Date newer = Util.parseDate(nDate);

		// If either date is missing or cannot be parsed, the new object is treated as not newer.
		if (previous == null || newer == null)
			return false;
		if (previous.before(newer))
			return true;
		else
			return false;
	}
	


	/**
	 * Returns true if there is a CachedObject referenced by the key.
	 * There may still be an expired CachedObject in the cache.
	 */

	public boolean has (String urlkey) {
		return entries.containsKey(urlkey);
	} 




	/**
	* This method removes a cached object from the cache.
	*/

	private void removeEntry (String key) {
		CachedObject entry = (CachedObject)entries.get(key);
		if (entry != null) {
			entries.remove(key);
			currentSize -= sizeOf(entry);
		}
		entry = null;
	}




	/**
	 * Inserts a CachedObject into the underlying hashtable using the
	 * object's url as the key.
	 */

	private void addEntry (CachedObject entry) {
		entry.lastAccessed = System.currentTimeMillis();
		currentSize +=  sizeOf(entry);		
		// Eviction happens before the put, so the new entry cannot choose itself as a victim, but
		// an entry with the same url still in the table could be.
		if (currentSize > maxSize)
			trimToSize();
		entries.put(entry.url, entry);
	}

	


	/**
	 * Computes the approximate size of an entry in the cache.
	 * We determine the amount of memory used by totaling the byte size of the
	 * data[] array and the the number of characters in each Header value.
	 */

	  int sizeOf (CachedObject entry) {
		int size = 0;

		// Header characters count as two bytes each, as in UTF-16. Example: 100 data bytes plus
		// headers "abc" and "de" give 100 + 6 + 4 = 110.
		size = entry.data.length;
		for (int i=0; i < entry.headers.length; i++)
			size += (entry.headers[i].length() * 2);

		return size;

	}


	/**
	 * Returns the number of bytes of memory currently consumed by this cache.
	 *
	 */

	public long getCurrentSize() {
		return currentSize;
	}




	/**
	 *  Clears the memory cache completely.
	 */

	public void clear() {
		entries.clear();
		currentSize = 0;
	}




	/**
	 *  Evicts the least recently accessed entries until the cache
	 *  fits within its maximum size.
	 */

   private void trimToSize() {
       Object key;
       CachedObject victim;
	 while (currentSize > maxSize)	{
		// This relies on the table not being empty while currentSize > maxSize; with an empty
		// table the key is null and the lookup throws.
		key = findOldestUrl();
		victim = (CachedObject)entries.get(key);
		removeEntry((String)key);
		if (manager != null)
			manager.wasDeleted(victim, this);
	}
    }


	 /**
	  * Sets the size of the cache
	  *
	  */

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        if (this.currentSize > this.maxSize)
		trimToSize();
    }


	 /**
	  * Returns the maximum size of the cache.
	  *
	  */

    public long getMaxSize() {
        return maxSize;
    }


    /**
	 *  Clears out those cached entries that have expired
	 */

	public void clearExpired() {
		CachedObject object;
		for (Enumeration e = entries.elements(); e.hasMoreElements(); )	{
			object = (CachedObject)e.nextElement();
			// Entries are removed while the Hashtable enumeration is in use.
			if (isExpired(object))
				removeEntry(object.url);
		}
	}


    /**
	 * Attempt to retrieve the CachedObject associated with the
	 * given url.  If the found object is expired, return null.
	 */

	public CachedObject get (String url) {
		CachedObject entry = (CachedObject)entries.get(url);
		// An expired entry is removed as it is found, so get changes the cache.
		if (entry != null && isExpired(entry)) {
			removeEntry(url);
			entry = null;
		}
		return entry;
	}


	 
		/**
		* Return the name of the cache
		*
		*/

		public String getName() {
			return name;
		}


	/**
	*  Asks the CacheManager whether the given CachedObject has expired.
        *
	*/

	boolean isExpired(CachedObject entry)	{
		// A manager must be set first; otherwise this throws NullPointerException.
		return manager.isExpired(entry);
	}


	/**
	*  Returns the url of the least recently accessed CachedObject.
        * 
	*/

	String findOldestUrl()	{
		String returnKey = null;
		CachedObject entry;
		// If several entries share the oldest timestamp, the first one the enumeration gives wins.
		long lastAccess = Long.MAX_VALUE;
		for (Enumeration e = entries.elements(); e.hasMoreElements();)	{
			entry = (CachedObject)e.nextElement();
			if (entry.lastAccessed < lastAccess)	{
				lastAccess = entry.lastAccessed;
				returnKey = entry.url;
			}
		}
		return returnKey;
	}
}
