package ice.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/** The cache that is maintained on disk. */
public class FileCache implements Cache {

	/** The name of this cache. */
	private String name;
	/** The Maximum size of the cache in bytes. */
	private long maxSize;

	/** The current size of the cache. */
	private long currentSize;

	/** The dictionary of urls in this cache. */
	private Hashtable fileNames;

	/** The dictionary of url information in this cache. */
	private Hashtable infos;
	/** The cache manager thet uses this cache. */
	private CacheManager manager;

	/** The counter for creating file names. */
	private int fileCounter;
	/** The directory that this cache stores objects in. */
	private String path = "";
	/** The number of operations since the dictionary was last saved. */
	private int operationCount;
	/** The interval for saving the dictionary of this CacheFile. */
	private int saveInterval = 20;

	/** Create a new instance of FileCache, given the directory. */
	public FileCache(String directory) {
		// The directory is set before init so the dictionary is loaded from it; a missing
		// directory is created.
		setDirectory(directory);
		init();
	}

	private void init() {
		name = "default file cache";
		maxSize = 10000000;
		fileNames = new Hashtable();
		infos = new Hashtable();

		if (!loadDictionary())
			rebuildDictionary();
	}

	public void setManager(CacheManager manager) {
		this.manager = manager;
	}

	/**
	 * Adds the object if its URL is not in the cache yet. If it is,
	 * the cached entry is replaced only when it is expired or stale,
	 * otherwise the object is ignored.
	 */
	public void submit(CachedObject obj) {

		if (has(obj.url)) {
			String urlString = obj.url;
			// isExpired goes through the manager, so setManager must be called before a URL
			// already in the cache is submitted.
			if (isExpired((FileInfo)infos.get(urlString))) {
				removeEntry(obj.url);
				addEntry(obj);
				return;
			}
			// An unexpired entry is replaced only when the new Last-Modified is later; otherwise
			// the submitted object is dropped.
			if (isStale(obj)) {
				removeEntry(obj.url);
				addEntry(obj);
				return;
			}
		} else
			addEntry(obj);
	}

	/** Returns true if the url is in the cache. */
	public boolean has(String url) {
		if (fileNames.containsKey(url) == true)
			return true;
		return false;
	}

	/** Deletes the url from the cache, optionally telling the manager. */
	public void delete(String url, boolean direction) {
		if (has(url)) {
			CachedObject obj = null;
			// With direction false the object is neither read nor reported to the manager.
			if (direction)
				obj = get(url); //Retrieve object
			removeEntry(url);
			if (manager != null && direction)
				manager.wasDeleted(obj, this);
		}
	}

	/** Return a unique filename and increment the fileCounter. */
	private String nextFileName() {
		// Names run CacheFile0.ice, CacheFile1.ice and so on, with the counter starting at 0 for
		// each instance; a name whose file is already there, from an earlier run, or that an
		// entry still names, is passed over.
		String file;
		do {
			file = new String("CacheFile" + fileCounter + ".ice");
			fileCounter++;
		} while (new File(path + File.separatorChar + file).exists() || fileNames.contains(file));
		return file;
	}

	/**
	 * Compares the last modified date to the header information on the object
	 * to determine whether the cached object is stale or not.
	 */
	private boolean isStale(CachedObject obj) {
		FileInfo info = (FileInfo)infos.get(obj.url);
		Date old = new Date(info.lastModified);
		Date nu = Util.parseDate(obj.getHeader("Last-Modified"));
		if (old != null && nu != null) {
			if (old.before(nu))
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Add the passed in object to the cache, save the meta
	 * information in its FileInfo compartment on the file.
	 */
	private void addEntry(CachedObject obj) {
		// With saveInterval 20 the dictionary is saved on the 21st operation, before this entry is
		// added, so the new entry is not in that save.
		operationCount++;
		if (operationCount > saveInterval) {
			saveDictionary();
			operationCount = 0;
		}
		FileInfo info = new FileInfo();
		info.url = new String(obj.url);
		info.lastModified = obj.lastModified;
		info.lastAccessed = obj.lastAccessed;
		info.recieved = obj.recieved;
		info.expires = obj.expires;
		info.maxAge = obj.maxAge;
		FileOutputStream out = null;
		ObjectOutputStream oos;
		String fileName = nextFileName();
		info.fileName = fileName;
		try {
			out = new FileOutputStream(path + File.separatorChar + fileName);
			oos = new ObjectOutputStream(out);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
			out.close();
			// The tables are updated only after the file is written and closed, so an IOException
			// leaves them unchanged.
			fileNames.put(obj.url, fileName);
			File file = new File(path + File.separatorChar + fileName);
			// The size is taken from the file on disk after closing, so it counts the serialized
			// bytes.
			currentSize += file.length();
			infos.put(obj.url, info);
			// Trimming may evict the entry just added if its lastAccessed is the oldest.
			if (currentSize > maxSize) {
				trimToMaxSize();
			}
		} catch (IOException e) {
			// A failed write leaves no partial file behind.
			try { if (out != null) out.close(); } catch (IOException e2) {}
			new File(path + File.separatorChar + fileName).delete();
			return;
		}
	}


	/** Set the directory for the cache to use, creating it when missing. */
	public void setDirectory(String dir) {
		new File(dir).mkdirs();
		path = dir;
	}

	/** Get the directory the cache is using. */
	public String getDirectory() {
		return path;
	}

	/** Removes an entry from both the dictionary and disk. */
	private void removeEntry(String url) {
		String fileName = (String)fileNames.get(url);

		if (fileName != null) {
			fileNames.remove(url);
			infos.remove(url);
			File file = new File(path + File.separatorChar + fileName);
			// The length is read before deleting, since a deleted file reports a length of 0.
			currentSize -= file.length();
			file.delete();
			file = null;
		}
	}

	/** Get the size of the cache. */
	public long getCurrentSize() {
		return currentSize;
	}

	/** Clear the cache when finalize is run. */
	protected void finalize() {
		clear();
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	/** Clear out the cache, start over. */
	public void clear() {
		infos.clear();
		Enumeration en = fileNames.elements();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			File file = new File(path + File.separatorChar + name);
			file.delete();
		}
		fileNames.clear();
		currentSize = 0;
	}

	/** Trims the cache to the maximum size according to LRU. */
	private void trimToMaxSize() {

		while (currentSize > maxSize) {
			String url = findLeastRecentlyUsed();

			if (manager != null) {
				// The object is read before removal so the manager receives its contents.
				CachedObject obj = get(url);
				manager.wasDeleted(obj, this);
			}
			removeEntry(url);
		}
		saveDictionary();
	}

	/** Sets the maximum size of the cache. */
	public void setMaxSize(long max) {
		maxSize = max;
		if (currentSize > maxSize)
			trimToMaxSize();
	}

	/** Get the maximum size. */
	public long getMaxSize() {
		return maxSize;
	}

	/** Set the expired date of the url. */
	public void setExpires(String url, Date date) {
		FileInfo info = getInfo(url);
		if (info == null || date == null) {
			return;
		}
		// expires is milliseconds since the epoch; the change reaches disk only at the next
		// dictionary save.
		info.expires = date.getTime();
	}

	/** Check through and remove expired urls. */
	public void clearExpired() {
		FileInfo info;
		Enumeration en = infos.elements();
		while (en.hasMoreElements()) {
			info = (FileInfo)en.nextElement();
			if (isExpired(info)) {
				removeEntry(info.url);
			}
		}
	}

	/** Returns the meta information about the cached file. */
	private FileInfo getInfo(String url) {
		return (FileInfo)infos.get(url);
	}

	/** Retrieve a cached object specified by url. */
	public CachedObject get(String url) {
		if (has(url) == false)
			return null;
		operationCount++;
		if (operationCount > saveInterval) {
			saveDictionary();
			operationCount = 0;
		}
		// An expired entry is removed on access and reported as a miss.
		if (isExpired((FileInfo)infos.get(url))) {
			removeEntry(url);
			return null;
		}
		CachedObject obj = null;
		FileInputStream in = null;
		try {
			ObjectInputStream ois;
			String fileName = (String)fileNames.get(url);
			in = new FileInputStream(path + File.separatorChar +
											 fileName);
			ois = new ObjectInputStream(in);
			obj = (CachedObject)ois.readObject();
			in.close();
			getInfo(url).lastAccessed = System.currentTimeMillis();
		} catch (Exception e) {
			// An unreadable file is closed and its entry dropped, so a new response can take its
			// place.
			try { if (in != null) in.close(); } catch (IOException e2) {}
			removeEntry(url);
		}
		return obj;
	}

	/** Get the name of this cache. */
	public String getName() {
		return name;
	}

	/** Return whether the passed in info is expired according to manager. */
	boolean isExpired(FileInfo info) {
		return manager.isExpired(info.expires, info.recieved,
										 info.lastModified,
										 info.maxAge);
	}

	/** Save the Dictionary to a file. */
	void saveDictionary() {
		FileOutputStream out = null;
		try {
			File file;
			// Written to a temporary file first and then renamed to dictionary.ice, so a write
			// that fails leaves the previous dictionary in place.
			out =
				new FileOutputStream(path + File.separatorChar +
											"dictionary.tmp");
			DataOutputStream ois = new DataOutputStream(out);
			FileInfo info;
			Enumeration en = infos.elements();
			// Layout: entry count, then per entry the URL length, its UTF-16 chars, five longs and
			// the file name's length and chars; a 10-char URL in CacheFile0.ice takes
			// 4 + 20 + 40 + 4 + 28 = 96 bytes. loadDictionary must read in this same order.
			ois.writeInt(infos.size());
			while (en.hasMoreElements()) {
				info = (FileInfo)en.nextElement();
				ois.writeInt(info.url.length());
				ois.writeChars(info.url);
				ois.writeLong(info.lastModified);
				ois.writeLong(info.lastAccessed);
				ois.writeLong(info.recieved);
				ois.writeLong(info.expires);
				ois.writeLong(info.maxAge);
				ois.writeInt(info.fileName.length());
				ois.writeChars(info.fileName);
			}
			ois.close();
			out.close();
			file = new File(path + File.separatorChar + "dictionary.tmp");
			File dict = new File(path + File.separatorChar +
										"dictionary.ice");
			if (dict.exists()) {
				dict.delete();
			}
			file.renameTo(dict);
		} catch (IOException e) {
			try { if (out != null) out.close(); } catch (IOException e2) {}
		}
	}

	/** Load the Dictionary from a file. */
	boolean loadDictionary() {
		FileInputStream in = null;
		boolean success = true;
		DataInputStream ois;
		Hashtable hash = new Hashtable();
		Hashtable names = new Hashtable();
		long bytes = 0;
		try {
			in = new FileInputStream(path + File.separatorChar +
											 "dictionary.ice");
			ois = new DataInputStream(in);
			int size = ois.readInt();
			int counter;
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < size; i++) {
				FileInfo info = new FileInfo();
				buf = new StringBuffer();
				counter = ois.readInt();
				for (int j = 0; j < counter; j++)
					buf.append(ois.readChar());
				info.url = new String(buf);
				info.lastModified = ois.readLong();
				info.lastAccessed = ois.readLong();
				info.recieved = ois.readLong();
				info.expires = ois.readLong();
				info.maxAge = ois.readLong();
				buf = new StringBuffer();
				counter = ois.readInt();
				for (int j = 0; j < counter; j++)
					buf.append(ois.readChar());
				info.fileName = new String(buf);
				hash.put(info.url, info);
				names.put(info.url, info.fileName);
				bytes += new File(path + File.separatorChar + info.fileName).length();
			}
			in.close();
			// The tables are replaced only after every entry is read; on failure the partial
			// tables are discarded and the dictionary file deleted, so init falls back to
			// rebuildDictionary.
			if (infos != null)
				infos.clear();
			infos = hash;
			fileNames = names;
			currentSize = bytes;
		} catch (IOException e) {
			success = false;
			try { if (in != null) in.close(); } catch (IOException e2) {}
			File dict = new File(path + File.separatorChar +
									  "dictionary.ice");
			if (dict.exists()) {
				dict.delete();
			}
		}
		return success;
	}

	/** Rebuild the Dictionary. */
	void rebuildDictionary() {
		Hashtable hash = new Hashtable();
		File dir = new File(path);
		if (dir.isDirectory()) {
			String[] array = dir.list();
			// Every file in the directory is tried, and anything that does not read back as a
			// CachedObject, such as the dictionary files, is skipped.
			for (int i = 0; i < array.length; i++) {
				FileInputStream in = null;
				ObjectInputStream ois;
				try {
					in = new FileInputStream(path + File.separatorChar +
													 array[i]);
					ois = new ObjectInputStream(in);
					CachedObject obj = (CachedObject)ois.readObject();
					in.close();
					FileInfo info = new FileInfo();
					info.url = obj.url;
					info.fileName = array[i];
					info.lastModified = obj.lastModified;
					info.lastAccessed = obj.lastAccessed;
					info.recieved = obj.recieved;
					info.expires = obj.expires;
					info.maxAge = obj.maxAge;
					hash.put(info.url, info);
					fileNames.put(info.url, info.fileName);
					currentSize += new File(path + File.separatorChar + array[i]).length();
				} catch (Exception e) {
					try { if (in != null) in.close(); } catch (IOException e2) {}
				}
			}
			infos = hash;
		}
	}

	/** Determines the least recently used element. */
	String findLeastRecentlyUsed() {
		Enumeration en = infos.elements();
		// Ties keep the first entry enumerated; an empty table returns null.
		long oldest = Long.MAX_VALUE;
		String address = null;
		FileInfo info;
		while (en.hasMoreElements()) {
			info = (FileInfo)en.nextElement();
			if (info.lastAccessed < oldest) {
				oldest = info.lastAccessed;
				address = info.url;
			}
		}
		return address;
	}

	/** Return the header that matches the string. */
	String getHeader(CachedObject obj, String key) {
		String[] keys = obj.headerKeys;
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equalsIgnoreCase(key))
				return obj.headers[i];
		}
		return null;
	}

}
