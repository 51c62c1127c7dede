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
    private byte[] buffer = new byte[8192];
    private int parsePos;
    private int bufferEnd;
    private int lineStart;
    private int state;
    private boolean skipLineEnd = false;
    private HttpURLConnection httpConnection;
    private CachedInputStream cachedStream;
    private CacheManager cacheMgr;
    private boolean chunked;
    private boolean reading = true;
    private int chunkStart;
    private int chunkEnd;
    private boolean error;
    private boolean lastChunk = false;
    private boolean endOfChunks = false;
    private boolean counted = false;
    private Object countLock = new Object();
    private Object streamLock = new Object();
    private Object readLock = new Object();
    private byte[] rawStatus;
    private byte[] rawHeader;
    private boolean continueStatus = false;
    private boolean flag = false;
    private int contentLength;
    private int bytesRead;

    BasicConnection(CacheManager cacheManager, Socket socket) {
        try {
            ConnectionManager.waitForSlot();
            this.counted = true;
            this.cacheMgr = cacheManager;
            this.socket = socket;
            this.in = this.socket.getInputStream();
            this.out = this.socket.getOutputStream();
            this.connected = true;
        }
        catch (IOException iOException) {
            throw BasicConnection.sneakyThrow(iOException);
        }
    }

    @Override
    public void close() throws IOException {
        this.connected = false;
        Object object = this.countLock;
        synchronized (object) {
            if (this.counted) {
                this.counted = false;
                ConnectionManager.releaseSlot();
            }
        }
        this.socket.close();
    }

    public void finalize() {
        Object object = this.countLock;
        synchronized (object) {
            if (this.counted) {
                this.counted = false;
                ConnectionManager.releaseSlot();
            }
        }
    }

    void disconnect(HttpURLConnection hTTPConnection) {
        try {
            Object object = this.countLock;
            synchronized (object) {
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
        byte[] arrby;
        if (!this.chunked) {
            arrby = new byte[4096];
            int n3;
            try {
                if (this.bytesRead > 0 && this.bytesRead == this.contentLength) {
                    this.disconnect(null);
                    return false;
                }
                n3 = this.in.read(arrby, 0, 4096);
                this.bytesRead += n3;
            }
            catch (Exception exception) {
                this.disconnect(null);
                return false;
            }
            if (n3 != -1) {
                this.cachedStream.pushData(arrby, 0, n3);
                return true;
            }
            return false;
        }
        arrby = this.readChunk();
        if (arrby != null) {
            this.cachedStream.pushData(arrby, 0, arrby.length);
            return true;
        }
        return false;
    }

    InputStream getInputStream(HttpURLConnection hTTPConnection) {
        int n;
        this.httpConnection = hTTPConnection;
        if (this.cachedStream != null) {
            return this.cachedStream;
        }
        hTTPConnection.setOutputStream(this.out);
        while (this.state != 2) {
            if (this.parsePos == this.buffer.length) {
                System.arraycopy(this.buffer, this.lineStart, this.buffer, 0, this.parsePos - this.lineStart);
                this.parsePos = this.buffer.length - this.lineStart;
                this.lineStart = 0;
                this.bufferEnd = this.parsePos;
            }
            n = 0;
            try {
                if (this.connected) {
                    n = this.in.read(this.buffer, this.bufferEnd, this.buffer.length - this.bufferEnd);
                }
            }
            catch (IOException iOException) {
                n = -1;
            }
            if (n <= 0) {
                return null;
            }
            this.bufferEnd += n;
            while (this.parsePos < this.bufferEnd && this.state != 2) {
                if (this.skipLineEnd) {
                    if (this.buffer[this.parsePos] == 13) {
                        ++this.parsePos;
                    }
                    if (this.parsePos < this.bufferEnd && this.buffer[this.parsePos] == 10) {
                        ++this.parsePos;
                    }
                    if (this.parsePos >= this.bufferEnd) continue;
                    this.skipLineEnd = false;
                    continue;
                }
                if (this.state == 0) {
                    try {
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
                    if (this.rawStatus != null) {
                        this.httpConnection.parseHeaderLine("Cache-Control:no-cache");
                        this.httpConnection.parseHeaderLine("Content-Type:text/html");
                        this.cachedStream = new CachedInputStream(hTTPConnection, this.cacheMgr, this, this.buffer, 0, this.bufferEnd);
                        return this.cachedStream;
                    }
                    continue;
                }
            }
        }
        String string = hTTPConnection.getHeaderField("Content-length");
        if (string != null) {
            try {
                this.contentLength = Integer.parseInt(string);
            }
            catch (Exception exception) {
                System.out.println(new StringBuffer("Debug : basicconnection ").append(exception).toString());
            }
        }
        String string2 = "";
        n = 0;
        byte[] arrby = null;
        while (string2 != null && !this.chunked) {
            string2 = hTTPConnection.getHeaderFieldKey(n);
            if (string2 != null && string2.equalsIgnoreCase("Transfer-Encoding") && (string = hTTPConnection.getHeaderField(n)) != null && string.equalsIgnoreCase("chunked")) {
                this.chunked = true;
                this.chunkStart = this.parsePos;
                this.chunkEnd = this.bufferEnd;
                arrby = this.readChunk();
            }
            ++n;
        }
        if (!this.chunked) {
            this.bytesRead = this.bufferEnd - this.parsePos;
            this.cachedStream = new CachedInputStream(hTTPConnection, this.cacheMgr, this, this.buffer, this.parsePos, this.bufferEnd - this.parsePos);
        } else {
            int n3 = 0;
            if (arrby != null) {
                n3 = arrby.length;
            }
            this.cachedStream = new CachedInputStream(hTTPConnection, this.cacheMgr, this, arrby, 0, n3);
        }
        return this.cachedStream;
    }

    private synchronized byte[] readChunk() {
        if (!this.chunked) {
            return null;
        }
        if (this.endOfChunks) {
            return null;
        }
        this.error = false;
        this.lastChunk = false;
        int[] arrn = new int[2];
        while (!this.lastChunk && !this.error) {
            int n = this.parseChunkSize(this.chunkStart, this.chunkEnd, arrn);
            if (this.endOfChunks) {
                return null;
            }
            if (n <= 0 && (n < 0 || !this.lastChunk)) {
                if (n == 0 && !this.error && !this.lastChunk) {
                    int n2;
                    int n3;
                    if (this.chunkStart != this.chunkEnd) {
                        this.compact();
                        n3 = 500;
                        n2 = this.readMore(n3);
                        if (n2 == -1) {
                            return null;
                        }
                    } else {
                        this.buffer = new byte[4096];
                        n3 = -1;
                        try {
                            n3 = this.in.read(this.buffer, 0, 4096);
                            this.chunkEnd = n3;
                            this.chunkStart = 0;
                        }
                        catch (IOException iOException) {
                            // empty catch block
                        }
                        if (n3 == -1) {
                            return null;
                        }
                    }
                }
                if (n < 0) {
                    // a negative result is the number of chunk bytes still missing
                    if (this.chunkEnd - n > this.buffer.length) {
                        this.compact();
                    }
                    if (this.readMore(-n) == -1) {
                        return null;
                    }
                }
                continue;
            }
            byte[] arrby = new byte[arrn[1] - arrn[0]];
            System.arraycopy(this.buffer, arrn[0], arrby, 0, arrn[1] - arrn[0]);
            this.chunkStart = arrn[1];
            // Read on only for the CRLF that ends this chunk; the next chunk is read when asked
            // for, so a body whose last bytes have all arrived is not held back.
            if (this.chunkEnd - this.chunkStart < 2) {
                this.readMore(16000);
            }
            this.chunkStart += 2;
            return arrby;
        }
        return null;
    }

    private int readMore(int n) {
        int n2 = -1;
        Object object = this.readLock;
        synchronized (object) {
            int n3 = n;
            if (n3 > this.buffer.length - this.chunkEnd) {
                this.compact();
            }
            if (n3 > this.buffer.length - this.chunkEnd) {
                n3 = this.buffer.length - this.chunkEnd;
            }
            try {
                n2 = this.in.read(this.buffer, this.chunkEnd, n3);
                if (n2 != -1) {
                    this.chunkEnd += n2;
                }
            }
            catch (IOException iOException) {
                // empty catch block
            }
            if (Thread.currentThread().isInterrupted()) {
                return -1;
            }
            return n2;
        }
    }

    private void compact() {
        // The unread bytes move to the front; the buffer doubles only when they fill more than
        // half of it, as a chunk larger than the buffer does.
        int n = this.buffer.length;
        if (this.chunkEnd - this.chunkStart > n / 2) {
            n = n > (Integer.MAX_VALUE - 8) / 2 ? Integer.MAX_VALUE - 8 : n * 2;
        }
        byte[] arrby = new byte[n];
        System.arraycopy(this.buffer, this.chunkStart, arrby, 0, this.chunkEnd - this.chunkStart);
        this.buffer = arrby;
        this.chunkEnd -= this.chunkStart;
        this.chunkStart = 0;
    }

    private synchronized int parseChunkSize(int n, int n2, int[] arrn) {
        int n3 = n;
        boolean bl2 = false;
        if (n == n2 - 1) {
            return 0;
        }
        if (n2 > this.buffer.length) {
            this.error = true;
            return 0;
        }
        while (!bl2 && n3 < this.buffer.length - 1 && n3 < n2 - 1) {
            if (this.buffer[n3] == 13 && this.buffer[n3 + 1] == 10) {
                bl2 = true;
                continue;
            }
            ++n3;
        }
        if (!bl2) {
            if (n2 - n >= 8) {
                this.error = true;
            }
            return 0;
        }
        int n4 = n3 + 2 - n;
        arrn[0] = n3 + 2;
        String string = new String(this.buffer, n, n3 - n).trim();
        // A chunk extension after ';' is not part of the size.
        if (string.indexOf(';') != -1) {
            string = string.substring(0, string.indexOf(';')).trim();
        }
        int n5 = 0;
        try {
            n5 = Integer.valueOf(string, 16);
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (n5 < 0 || n5 > Integer.MAX_VALUE - 8 - (n3 + 4)) {
            this.error = true;
            return 0;
        }
        if (n5 == 0) {
            this.endOfChunks = true;
        }
        arrn[1] = n3 + 2 + n5;
        int n6 = (n5 - (n2 - (n + n4))) * -1;
        if (n6 == 0) {
            this.lastChunk = true;
        }
        if (n5 + n3 > this.chunkStart - n2) {
            return n6;
        }
        return n + n5 + n4;
    }

    private void parseStatusLine() throws ProtocolException {
        while (this.parsePos < this.bufferEnd && this.buffer[this.parsePos] != 10 && this.buffer[this.parsePos] != 13) {
            ++this.parsePos;
        }
        if (this.parsePos < this.bufferEnd) {
            try {
                String string = new String(this.buffer, this.lineStart, this.parsePos - this.lineStart);
                this.httpConnection.parseStatusLine(string);
                if (this.isContinueStatus(string)) {
                    this.continueStatus = true;
                }
            }
            catch (ProtocolException protocolException) {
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

    private boolean isContinueStatus(String string) {
        if (string.length() < 10) {
            return false;
        }
        int n = string.length();
        for (int i = 0; i < n - 2; ++i) {
            if (string.charAt(i) != '1') continue;
            if (string.charAt(i + 1) == '0' && string.charAt(i + 2) == '0') {
                return true;
            }
            i += 2;
        }
        return false;
    }

    private void parseHeaderLine() throws ProtocolException {
        boolean bl = false;
        while (this.parsePos < this.bufferEnd) {
            byte by = this.buffer[this.parsePos];
            if (bl) {
                if (by != 32 && by != 9) {
                    if (by == 13) {
                        this.parsePos += 2;
                        this.state = 2;
                        if (this.continueStatus) {
                            this.state = 0;
                            this.continueStatus = false;
                        }
                    } else if (by == 10) {
                        ++this.parsePos;
                        this.state = 2;
                        if (this.continueStatus) {
                            this.state = 0;
                            this.continueStatus = false;
                        }
                    } else {
                        --this.parsePos;
                    }
                    break;
                }
                bl = false;
            }
            if (by == 10) {
                bl = true;
            }
            ++this.parsePos;
            if (this.parsePos != this.bufferEnd - 1) continue;
            int n = -1;
            try {
                n = this.in.read(this.buffer, this.bufferEnd, this.buffer.length - this.bufferEnd);
            }
            catch (IOException iOException) {
                // empty catch block
            }
            if (n <= 0) continue;
            this.bufferEnd += n;
        }
        if (this.parsePos > this.bufferEnd) {
            return;
        }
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
        throw (T)throwable;
    }
}
