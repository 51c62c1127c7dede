package ice.net;

/* Holds the information on a file in the file cache. */
class FileInfo {

	/** The url of this file. */
	String url;

	/** The name of the file in the cache directory. */
	String fileName;

	/** The last modified date. */
	long lastModified;

	/** The last accessed date. */
	long lastAccessed;

	/** The date that was received at. */
	long recieved;

	/** The expires date. */
	long expires;

	/** The max age that this file can be. */
	long maxAge;
}
