/*
 * Starts with a private copy of the bytes already read past the response head and serves reads
 * from that chunk. When the chunk runs out it asks the Connection for more, and new data is
 * expected to arrive through pushData into the emptied buffer. Both read methods record what they
 * hand out through addCache, and submitToCache runs at end of stream or in close. Three lock
 * objects keep reading, cache submission and closing apart, while pushData locks the stream object
 * itself.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes on a connection's body and, when there is a CacheManager, copies every byte read into a
 * growing buffer. The whole body is handed to the CacheManager once, at end of stream or on close.
 */
public class CachedInputStream extends java.io.InputStream {
    private CacheManager manager = null;
    private byte[] buffer=null;
    /**
     * position is the next unread index in buffer, and remaining is the number of bytes left after
     * it.
     */
    private int position;
    private int remaining;
    private Connection con;
    /**
     * Growing copy of the body read so far; cacheCount and cachedLength always advance together.
     */
    protected byte[] cache;
    private int cacheCount;
    private int cachedLength;
    /**
     * Stops a second submission when end of stream is followed by close.
     */
    private boolean submitted;
    private java.net.HttpURLConnection mcon;
    
    private byte[] singleByte = new byte[1];

    private Object readLock = new Object();
    private Object cacheLock = new Object();
    private Object closeLock = new Object();

    public CachedInputStream(java.net.HttpURLConnection con, CacheManager manager, Connection conn, byte[] data, int position, int length) {
        submitted = false;
        // A null data gives a zero-filled chunk of the given length.
        if (data == null) {
            data = new byte[length];
        }
        this.manager = manager;
        this.con = conn;
        this.mcon = con;
        buffer = new byte[length];
        System.arraycopy(data,position,buffer,0,length);
        this.position=0;
        this.remaining=length;
    }

    protected void submitToCache() {
        
        synchronized(cacheLock) {
            // If nothing has been read, cache is null, nothing is submitted and submitted stays
            // false.
            if (submitted == true) {
                return;
            }
            
            if (manager != null) {
                // Only the cachedLength bytes actually read are copied, not the spare capacity.
                byte[] temp = new byte[cachedLength];
                
                if (cache != null) {
                    System.arraycopy(cache,0,temp,0,cachedLength);
                    manager.submit(temp,mcon);
                    submitted = true;
                }
            }
        }
    }
    
    protected void addCache(byte[] bx, int pos, int len) {
        // Without a manager nothing is submitted, so nothing is copied.
        if (manager == null) return;
        try {
            int increase = 0;
            int room;
            if (cache == null) {
                cache = new byte[4000];
                increase = 0;
                cacheCount = 0;
                cachedLength = 0;
            }
            // Growth example: a capacity of 4000 with 3900 used and 500 incoming leaves room 99,
            // so the array doubles to 8000. With 5000 incoming, 5000 exceeds 4000 + 100, so it
            // becomes 4000 + 5000 = 9000.
            room = cache.length - (cacheCount+1);
            if (room < len) {
                byte[] temp = null;
                increase = cache.length - cacheCount;
                if (len > cache.length+increase) {
                    temp = new byte[cache.length+len];
                }
                else {
                    temp = new byte[cache.length*2];
                }
                System.arraycopy(cache,0,temp,0,cacheCount);
                cache=null;
                cache=temp;
            }
            
            System.arraycopy(bx,pos,cache,cacheCount,len);

            cacheCount += len;
            cachedLength += len;
        }
        catch (OutOfMemoryError e) {
            // The partial copy is dropped before the error is rethrown.
            cache = null;
            throw new OutOfMemoryError();

        }
    }
    
    protected void addCache(byte b) {
        if (manager == null) return;
        try {
            if (cache == null) {
                cache = new byte[4000];
                cacheCount = 0;
                cachedLength = 0;
            }
            // The array doubles when it is full.
            if (cache.length - cacheCount > 0) {
                cache[cacheCount] = b;
                cacheCount++;
                cachedLength++;
            }
            else {
                byte[] temp = new byte[cache.length*2];
                System.arraycopy(cache,0,temp,0,cacheCount);
                cache=null;
                cache=temp;
                cache[cacheCount] = b;
                cacheCount++;
                cachedLength++;
                
            }
        }
        catch (OutOfMemoryError e) {
            cache = null;
            throw new OutOfMemoryError();
            
        }
    }
    
    public int available() throws IOException {
        if (buffer != null) {
            // Counts only the current chunk, not data still waiting on the connection.
            return remaining;
        }
        else {
            return 0;
        }
    }
    
    public void close() throws IOException {
        // Submitted before closing, so a body closed part way is handed over as far as it was
        // read.
        submitToCache();

        synchronized (closeLock) {
            buffer = null;
            con.close();
            if (mcon instanceof ice.net.IceConnection) {
                ((ice.net.IceConnection) mcon).remove();
            }
            
            mcon = null;
            // With manager null, later addCache and submitToCache calls do nothing.
            manager = null;
        }
    }
    
    public int read() throws IOException {
        synchronized (readLock) {
            if (remaining <= 0) {
                position = 0;
                remaining = 0;
                // buffer is cleared first because pushData refuses new data while a chunk is held.
                buffer = null;
                // moreData() refills the buffer through pushData()
                if (con.moreData()) {
                    position++;
                    remaining--;
                    addCache(buffer[position-1]);
                    // Masking gives 0 to 255, so -1 only ever means end of stream.
                    return buffer[position-1] & 0xFF;
                }
                else {
                    submitToCache();
                    return -1;
                }
            }
            else {
                int x = position;
                position++;
                remaining--;
                addCache(buffer[x]);
                return buffer[x] & 0xFF;
            }
        }
    }
    
    public synchronized boolean pushData(byte[] data, int start, int length) {
        // Returns false without copying while the previous chunk is still held.
        if (buffer != null) {
            return false;
        }

        buffer = new byte[length];
        position = 0;
        remaining = length;
        System.arraycopy(data,start,buffer,0,length);
        return true;
    }
    
    public int read(byte[] bx, int off, int le) throws IOException {
        synchronized (readLock) {
            int length=0;
            // The request is larger than the current chunk: the chunk is drained, the next one
            // fetched, and this repeats until the request is filled or the data runs out.
            if (remaining < le) {
                do {
                    if (remaining >= le) {
                        System.arraycopy(buffer,position,bx,off,le);
                        addCache(buffer,position,le);
                        
                        length += le;
                        remaining -= le;
                        position += le;
                        return length;
                    }
                    else {
                        if (buffer != null) {
                            System.arraycopy(buffer,position,bx,off,remaining);
                            addCache(buffer,position,remaining);
                            off += remaining;
                            length += remaining;
                            le = le - remaining;                
                            position = 0;
                            remaining = 0;
                            buffer = null;
                        }
                    }
                    
                } while(con.moreData());
                // At end of data the body is submitted, and the bytes gathered so far are
                // returned, or -1 if there were none.
                submitToCache();
                if (length == 0) {
                    return -1;
                }
                else {
                    return length;
                }
            }
            else {
                // The current chunk covers the whole request.
                System.arraycopy(buffer,position,bx,off,le);
                addCache(buffer,position,le);
                position += le;
                remaining -= le;
                return le;
            }
        }
    }
}
