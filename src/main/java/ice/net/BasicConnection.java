/*
 * Reads one HTTP response from an open socket. It parses the status line and headers out of a
 * shared byte buffer into an HttpURLConnection, then hands the body to a CachedInputStream that
 * pulls further data through moreData. Chunked bodies are decoded one chunk at a time by
 * readChunk, parseChunkSize, readMore and compact, which share buffer, chunkStart and chunkEnd;
 * other bodies pass on in blocks until Content-length bytes or end of stream. Each instance holds
 * a ConnectionManager slot from construction until close, disconnect or finalize gives it back,
 * and counted under countLock ensures it is given back at most once.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;

class BasicConnection
implements Connection {
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean connected;
    /**
     * Holds the header bytes and, for chunked bodies, the raw chunk data; readChunk and compact
     * can replace it with a new array.
     */
    private byte[] buffer = new byte[8192];
    /**
     * During header parsing, parsePos is the next byte to scan, lineStart is the start of the
     * current line and bufferEnd is the end of the bytes read.
     */
    private int parsePos;
    private int bufferEnd;
    private int lineStart;
    /**
     * 0 while reading the status line, 1 while reading headers, and 2 once the blank line ending
     * the headers is reached.
     */
    private int state;
    private boolean skipLineEnd = false;
    private HttpURLConnection httpConnection;
    private CachedInputStream cachedStream;
    private CacheManager cacheMgr;
    private boolean chunked;
    private boolean reading = true;
    /**
     * For chunked bodies, chunkStart is the first unconsumed byte in buffer and chunkEnd is the
     * end of the bytes read.
     */
    private int chunkStart;
    private int chunkEnd;
    private boolean error;
    /**
     * Set by parseChunkSize when the current chunk's body is exactly all the buffered data after
     * its size line.
     */
    private boolean lastChunk = false;
    /**
     * Set when a chunk of size 0 is seen; from then on readChunk returns null.
     */
    private boolean endOfChunks = false;
    private boolean counted = false;
    private Object countLock = new Object();
    private Object streamLock = new Object();
    private Object readLock = new Object();
    private byte[] rawStatus;
    private byte[] rawHeader;
    /**
     * Set after a 100 Continue status, so the blank line after its headers starts a new status
     * line instead of ending the headers.
     */
    private boolean continueStatus = false;
    private boolean flag = false;
    /**
     * The parsed Content-length, or 0 when absent; bytesRead counts the body bytes seen so far,
     * including those left in the header buffer.
     */
    private int contentLength;
    private int bytesRead;

    BasicConnection(CacheManager cacheManager, Socket socket) {
        try {
            // Blocks until ConnectionManager grants a slot; counted records that this object owns
            // the slot and must release it.
            ConnectionManager.waitForSlot();
            this.counted = true;
            this.cacheMgr = cacheManager;
            this.socket = socket;
            this.in = this.socket.getInputStream();
            this.out = this.socket.getOutputStream();
            this.connected = true;
        }
        catch (IOException iOException) {
            // The IOException from the socket streams is rethrown unchecked, so the constructor
            // declares none.
            throw BasicConnection.sneakyThrow(iOException);
        }
    }

    @Override
    public void close() throws IOException {
        this.connected = false;
        synchronized (this.countLock) {
            if (this.counted) {
                this.counted = false;
                ConnectionManager.releaseSlot();
            }
        }
        this.socket.close();
    }

    public void finalize() {
        synchronized (this.countLock) {
            if (this.counted) {
                this.counted = false;
                ConnectionManager.releaseSlot();
            }
        }
    }

    void disconnect(HttpURLConnection hTTPConnection) {
        try {
            synchronized (this.countLock) {
                if (this.counted) {
                    this.counted = false;
                    ConnectionManager.releaseSlot();
                }
            }
            this.socket.close();
            this.connected = false;
        }
        catch (IOException iOException) {
            throw BasicConnection.sneakyThrow(iOException);
        }
    }

    public boolean moreData() throws IOException {
        byte[] data;
        if (!this.chunked) {
            data = new byte[4096];
            int count;
            try {
                // Once bytesRead reaches a nonzero Content-length, the connection is closed and no
                // more data is offered. With no Content-length, reading ends only at end of stream
                // or on a read error.
                if (this.bytesRead > 0 && this.bytesRead == this.contentLength) {
                    this.disconnect(null);
                    return false;
                }
                // Each call reads at most 4096 bytes into a fresh array and pushes them into the
                // cached stream; true means more may follow.
                count = this.in.read(data, 0, 4096);
                this.bytesRead += count;
            }
            catch (Exception exception) {
                this.disconnect(null);
                return false;
            }
            if (count != -1) {
                this.cachedStream.pushData(data, 0, count);
                return true;
            }
            return false;
        }
        // Chunked bodies deliver one decoded chunk per call; null means the final chunk has been
        // seen or an error occurred.
        data = this.readChunk();
        if (data != null) {
            this.cachedStream.pushData(data, 0, data.length);
            return true;
        }
        return false;
    }

    InputStream getInputStream(HttpURLConnection httpConnection) {
        int count;
        this.httpConnection = httpConnection;
        if (this.cachedStream != null) {
            return this.cachedStream;
        }
        httpConnection.setOutputStream(this.out);
        while (this.state != 2) {
            // When the buffer is full, the line still being parsed moves to the front so reading
            // can go on. For example, with lineStart 8000 in an 8192-byte buffer, 192 bytes move
            // and parsePos becomes 192.
            if (this.parsePos == this.buffer.length) {
                System.arraycopy(this.buffer, this.lineStart, this.buffer, 0, this.parsePos - this.lineStart);
                this.parsePos = this.buffer.length - this.lineStart;
                this.lineStart = 0;
                this.bufferEnd = this.parsePos;
            }
            count = 0;
            try {
                if (this.connected) {
                    count = this.in.read(this.buffer, this.bufferEnd, this.buffer.length - this.bufferEnd);
                }
            }
            catch (IOException iOException) {
                count = -1;
            }
            // End of stream, a read error or a closed connection before the headers end gives null
            // rather than a stream.
            if (count <= 0) {
                return null;
            }
            this.bufferEnd += count;
            while (this.parsePos < this.bufferEnd && this.state != 2) {
                // Passes over the CR and LF that end the previous line; if the buffer runs out in
                // between, the flag stays set for the next read.
                if (this.skipLineEnd) {
                    if (this.buffer[this.parsePos] == '\r') {
                        ++this.parsePos;
                    }
                    if (this.parsePos < this.bufferEnd && this.buffer[this.parsePos] == '\n') {
                        ++this.parsePos;
                    }
                    if (this.parsePos >= this.bufferEnd) continue;
                    this.skipLineEnd = false;
                    continue;
                }
                if (this.state == 0) {
                    try {
                        // A failed status line has already been saved and the state moved to 1, so
                        // header parsing goes on.
                        this.parseStatusLine();
                    }
                    catch (ProtocolException protocolException) {}
                    continue;
                }
                if (this.state != 1) continue;
                try {
                    this.parseHeaderLine();
                    continue;
                }
                catch (ProtocolException protocolException) {
                    // If the status line also failed, the response is taken as having no headers:
                    // no-cache and text/html are set, and everything read so far, from byte 0,
                    // becomes the body.
                    if (this.rawStatus != null) {
                        this.httpConnection.parseHeaderLine("Cache-Control:no-cache");
                        this.httpConnection.parseHeaderLine("Content-Type:text/html");
                        this.cachedStream = new CachedInputStream(httpConnection, this.cacheMgr, this, this.buffer, 0, this.bufferEnd);
                        return this.cachedStream;
                    }
                    // A bad header line after a good status line is dropped, and parsing
                    // continues.
                    continue;
                }
            }
        }
        String value = httpConnection.getHeaderField("Content-length");
        if (value != null) {
            try {
                this.contentLength = Integer.parseInt(value);
            }
            catch (Exception exception) {
                System.out.println("Debug : basicconnection " + exception);
            }
        }
        String key = "";
        count = 0;
        byte[] chunk = null;
        while (key != null && !this.chunked) {
            key = httpConnection.getHeaderFieldKey(count);
            // Scans header keys until one is Transfer-Encoding: chunked. The bytes after the
            // headers then start the first chunk, which is decoded at once.
            if (key != null && key.equalsIgnoreCase("Transfer-Encoding") && (value = httpConnection.getHeaderField(count)) != null && value.equalsIgnoreCase("chunked")) {
                this.chunked = true;
                this.chunkStart = this.parsePos;
                this.chunkEnd = this.bufferEnd;
                chunk = this.readChunk();
            }
            ++count;
        }
        if (!this.chunked) {
            this.bytesRead = this.bufferEnd - this.parsePos;
            this.cachedStream = new CachedInputStream(httpConnection, this.cacheMgr, this, this.buffer, this.parsePos, this.bufferEnd - this.parsePos);
        } else {
            int chunkLength = 0;
            if (chunk != null) {
                chunkLength = chunk.length;
            }
            this.cachedStream = new CachedInputStream(httpConnection, this.cacheMgr, this, chunk, 0, chunkLength);
        }
        return this.cachedStream;
    }

    private synchronized byte[] readChunk() {
        // Each call returns one chunk's data, or null once the zero-size chunk is seen, on error,
        // or at end of stream.
        if (!this.chunked) {
            return null;
        }
        if (this.endOfChunks) {
            return null;
        }
        this.error = false;
        this.lastChunk = false;
        int[] bounds = new int[2];
        while (!this.lastChunk && !this.error) {
            int result = this.parseChunkSize(this.chunkStart, this.chunkEnd, bounds);
            if (this.endOfChunks) {
                return null;
            }
            // This branch runs while the chunk is incomplete. Either the size line itself is
            // unfinished (0 without lastChunk) or body bytes are still missing (a negative
            // result).
            if (result <= 0 && (result < 0 || !this.lastChunk)) {
                if (result == 0 && !this.error && !this.lastChunk) {
                    int read;
                    int count;
                    // Unread bytes are kept by compacting before reading up to 500 more. If
                    // everything was consumed, a new 4096-byte buffer is filled from offset 0.
                    if (this.chunkStart != this.chunkEnd) {
                        this.compact();
                        count = 500;
                        read = this.readMore(count);
                        if (read == -1) {
                            return null;
                        }
                    } else {
                        this.buffer = new byte[4096];
                        count = -1;
                        try {
                            count = this.in.read(this.buffer, 0, 4096);
                            this.chunkEnd = count;
                            this.chunkStart = 0;
                        }
                        catch (IOException iOException) {
                            // empty catch block
                        }
                        if (count == -1) {
                            return null;
                        }
                    }
                }
                if (result < 0) {
                    // a negative result is the number of chunk bytes still missing
                    if (this.chunkEnd - result > this.buffer.length) {
                        this.compact();
                    }
                    if (this.readMore(-result) == -1) {
                        return null;
                    }
                }
                continue;
            }
            // Copies the chunk body out of buffer; e.g. for "1a\r\n" at offset 0, the bounds are 4
            // and 30.
            byte[] chunk = new byte[bounds[1] - bounds[0]];
            System.arraycopy(this.buffer, bounds[0], chunk, 0, bounds[1] - bounds[0]);
            this.chunkStart = bounds[1];
            // Read on only for the CRLF that ends this chunk; the next chunk is read when asked
            // for, so a body whose last bytes have all arrived is not held back.
            if (this.chunkEnd - this.chunkStart < 2) {
                this.readMore(16000);
            }
            this.chunkStart += 2;
            return chunk;
        }
        return null;
    }

    /**
     * Reads up to wanted bytes after chunkEnd, compacting first if they do not fit and otherwise
     * capping the request at the free space. It returns the count read, or -1 at end of stream, on
     * an IOException, or when the thread has been interrupted.
     */
    private int readMore(int wanted) {
        int read = -1;
        synchronized (this.readLock) {
            int length = wanted;
            if (length > this.buffer.length - this.chunkEnd) {
                this.compact();
            }
            if (length > this.buffer.length - this.chunkEnd) {
                length = this.buffer.length - this.chunkEnd;
            }
            try {
                read = this.in.read(this.buffer, this.chunkEnd, length);
                if (read != -1) {
                    this.chunkEnd += read;
                }
            }
            catch (IOException iOException) {
                // empty catch block
            }
            if (Thread.currentThread().isInterrupted()) {
                return -1;
            }
            return read;
        }
    }

    private void compact() {
        // The unread bytes move to the front; the buffer doubles only when they fill more than
        // half of it, as a chunk larger than the buffer does.
        int size = this.buffer.length;
        if (this.chunkEnd - this.chunkStart > size / 2) {
            // The doubled size is capped near Integer.MAX_VALUE; e.g. 5000 unread bytes in an
            // 8192-byte buffer give a 16384-byte buffer.
            size = size > (Integer.MAX_VALUE - 8) / 2 ? Integer.MAX_VALUE - 8 : size * 2;
        }
        byte[] moved = new byte[size];
        System.arraycopy(this.buffer, this.chunkStart, moved, 0, this.chunkEnd - this.chunkStart);
        this.buffer = moved;
        this.chunkEnd -= this.chunkStart;
        this.chunkStart = 0;
    }

    /**
     * Parses the hex size line at start and stores the body bounds in bounds[0], just after its
     * CRLF, and bounds[1]. It returns 0 while the size line is incomplete or on error. Otherwise
     * readChunk reads the result as follows: negative for body bytes still missing, zero with
     * lastChunk when the body fills the buffered data exactly, and positive when the body is
     * complete.
     */
    private synchronized int parseChunkSize(int start, int end, int[] bounds) {
        int pos = start;
        boolean found = false;
        if (start == end - 1) {
            return 0;
        }
        if (end > this.buffer.length) {
            this.error = true;
            return 0;
        }
        while (!found && pos < this.buffer.length - 1 && pos < end - 1) {
            if (this.buffer[pos] == '\r' && this.buffer[pos + 1] == '\n') {
                found = true;
                continue;
            }
            ++pos;
        }
        if (!found) {
            // Eight or more bytes with no CRLF are taken as a malformed size line.
            if (end - start >= 8) {
                this.error = true;
            }
            return 0;
        }
        int headerLength = pos + 2 - start;
        bounds[0] = pos + 2;
        String sizeText = new String(this.buffer, start, pos - start).trim();
        // A chunk extension after ';' is not part of the size.
        if (sizeText.indexOf(';') != -1) {
            sizeText = sizeText.substring(0, sizeText.indexOf(';')).trim();
        }
        int size = 0;
        try {
            // The size is hex, so e.g. "1a" is 26. Text that does not parse leaves size 0, which
            // marks the end of the chunks.
            size = Integer.valueOf(sizeText, 16);
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Rejects sizes so large that the body bounds could pass Integer.MAX_VALUE.
        if (size < 0 || size > Integer.MAX_VALUE - 8 - (pos + 4)) {
            this.error = true;
            return 0;
        }
        if (size == 0) {
            this.endOfChunks = true;
        }
        bounds[1] = pos + 2 + size;
        // This is the buffered body bytes minus size; e.g. size 26 with 20 bytes after the size
        // line gives -6, so six bytes remain to be read.
        int missing = (size - (end - (start + headerLength))) * -1;
        if (missing == 0) {
            this.lastChunk = true;
        }
        if (size + pos > this.chunkStart - end) {
            return missing;
        }
        return start + size + headerLength;
    }

    private void parseStatusLine() throws ProtocolException {
        // Scans to the line end; with no CR or LF yet, the state stays 0 and the next read resumes
        // the scan.
        while (this.parsePos < this.bufferEnd && this.buffer[this.parsePos] != '\n' && this.buffer[this.parsePos] != '\r') {
            ++this.parsePos;
        }
        if (this.parsePos < this.bufferEnd) {
            try {
                String line = new String(this.buffer, this.lineStart, this.parsePos - this.lineStart);
                this.httpConnection.parseStatusLine(line);
                if (this.isContinueStatus(line)) {
                    this.continueStatus = true;
                }
            }
            catch (ProtocolException protocolException) {
                // On failure, the bytes from the start of buffer up to the line end are kept in
                // rawStatus, the state still moves to headers, and the exception informs the
                // caller.
                this.rawStatus = new byte[this.parsePos];
                System.arraycopy(this.buffer, 0, this.rawStatus, 0, this.parsePos);
                this.lineStart = this.parsePos;
                this.skipLineEnd = true;
                this.state = 1;
                throw new ProtocolException("Status line parse failed.");
            }
            this.lineStart = this.parsePos;
            this.skipLineEnd = true;
            this.state = 1;
        }
    }

    private boolean isContinueStatus(String line) {
        // Finds "100" anywhere in a line of at least 10 characters; e.g. "HTTP/1.1 100 Continue"
        // matches at index 9. After a '1' not followed by "00", the next two characters are
        // skipped.
        if (line.length() < 10) {
            return false;
        }
        int length = line.length();
        for (int i = 0; i < length - 2; ++i) {
            if (line.charAt(i) != '1') continue;
            if (line.charAt(i + 1) == '0' && line.charAt(i + 2) == '0') {
                return true;
            }
            i += 2;
        }
        return false;
    }

    private void parseHeaderLine() throws ProtocolException {
        boolean atLineStart = false;
        // A line ends at LF only when the next byte is not a space or tab, so folded continuation
        // lines stay in the same header.
        while (this.parsePos < this.bufferEnd) {
            byte b = this.buffer[this.parsePos];
            if (atLineStart) {
                if (b != ' ' && b != '\t') {
                    // A CR or LF right after a line end is the blank line that closes the headers.
                    // After 100 Continue, it leads back to state 0 for the real status line.
                    if (b == '\r') {
                        this.parsePos += 2;
                        this.state = 2;
                        if (this.continueStatus) {
                            this.state = 0;
                            this.continueStatus = false;
                        }
                    } else if (b == '\n') {
                        ++this.parsePos;
                        this.state = 2;
                        if (this.continueStatus) {
                            this.state = 0;
                            this.continueStatus = false;
                        }
                    } else {
                        // Steps back so parsePos stays on the LF, which skipLineEnd then passes
                        // over.
                        --this.parsePos;
                    }
                    break;
                }
                atLineStart = false;
            }
            if (b == '\n') {
                atLineStart = true;
            }
            ++this.parsePos;
            // Reads more once one byte remains, so the byte after a line end can be checked.
            if (this.parsePos != this.bufferEnd - 1) continue;
            int count = -1;
            try {
                count = this.in.read(this.buffer, this.bufferEnd, this.buffer.length - this.bufferEnd);
            }
            catch (IOException iOException) {
                // empty catch block
            }
            if (count <= 0) continue;
            this.bufferEnd += count;
        }
        if (this.parsePos > this.bufferEnd) {
            return;
        }
        // The line runs from lineStart to parsePos. If the connection rejects it, it is kept in
        // rawHeader and the scan still moves past it.
        if (!this.httpConnection.parseHeaderLine(new String(this.buffer, this.lineStart, this.parsePos - this.lineStart))) {
            this.rawHeader = new byte[this.parsePos - this.lineStart];
            System.arraycopy(this.buffer, this.lineStart, this.rawHeader, 0, this.parsePos - this.lineStart);
            this.lineStart = this.parsePos;
            if (this.state == 2) {
                this.skipLineEnd = false;
            } else {
                this.skipLineEnd = true;
            }
            throw new ProtocolException("Header line parse failed.");
        }
        this.lineStart = this.parsePos;
        if (this.state == 2) {
            this.skipLineEnd = false;
            return;
        }
        this.skipLineEnd = true;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the exception is thrown unchanged; callers write throw
        // sneakyThrow(e) so the compiler sees the statement end.
        throw (T)throwable;
    }
}
