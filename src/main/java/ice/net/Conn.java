package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reads a response head from one socket into a 64 KiB buffer. Body bytes already read are handed
 * to MyInputStream together with the socket stream.
 */
class Conn {
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private boolean connected;
  private byte[] buffer;
  private int readPos;
  private int writeEnd;
  private int lineStart;
  private int state;
  private boolean skipNewline=false;
  // Whether the header scan stands at the start of a line; kept while more data is awaited.
  private boolean bol=false;
  private HttpURLConnection httpConnection;
  private MyInputStream stream;
  
  Conn(Socket socket) throws IOException {
    buffer = new byte[65536];

    this.socket = socket;
    in = this.socket.getInputStream();
    out = this.socket.getOutputStream();
    connected = true;
  }

  synchronized void disconnect(HttpURLConnection httpConnection)
    throws IOException {
      socket.close();
      connected = false;
  }

  synchronized InputStream getInputStream(HttpURLConnection httpConnection) {
    int bytesRead;

    this.httpConnection = httpConnection;

    // The head is parsed only once, and later calls get the same stream.
    if (stream != null) {
      return stream;
    }
    
    this.httpConnection.setOutputStream(out);

    // state: 0 = status line, 1 = headers, 2 = body
    while (state != 2) {
      // When the buffer is full, the unfinished line moves to the front. A line filling the whole
      // buffer leaves no room, so the read returns 0 and the result is null.
      if (readPos == buffer.length) {
        System.arraycopy(buffer, lineStart, buffer, 0, readPos-lineStart);
        readPos = buffer.length - lineStart;
        lineStart = 0;
        writeEnd = readPos;
      }

      try {
        if (connected) {
          bytesRead = in.read(buffer, writeEnd, buffer.length - writeEnd);
        }
        else {
          bytesRead = 0;
        }
      } catch (IOException e) {
        bytesRead = -1;
      }

      // A closed socket, a read error or a disconnected state returns null instead of a stream.
      if (bytesRead <= 0) {
        return null;
      }
      
      writeEnd += bytesRead;

      while (readPos < writeEnd && state != 2) {
        // Consumes one CR, LF or CRLF after a line. The flag stays set when the data ends exactly
        // there.
        if (skipNewline) {
          if (buffer[readPos] == (byte)'\r') {
            readPos++;
          }
          if (readPos < writeEnd) {
            if (buffer[readPos] == (byte)'\n') {
              readPos++;
            }
          }
          if (readPos < writeEnd) {
            skipNewline = false;
          }
        }
        else if (state == 0) {
          readStatusLine();
        }
        else if (state == 1) {
          parseHeaderLine();
        }
      }
    }

    stream = new MyInputStream(in, buffer, readPos, writeEnd-readPos);
    return stream;
  }

  private void readStatusLine() {
    while (readPos < writeEnd) {
      if (buffer[readPos] == (byte)'\n' ||
        buffer[readPos] == (byte)'\r') {
        break;
      }
      readPos++;
    }

    // The status line is passed on only once its line end has arrived; otherwise the method waits
    // for more data.
    if(readPos < writeEnd) {
      try {
        httpConnection.parseStatusLine(new String(buffer, lineStart,
          readPos-lineStart));
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      lineStart = readPos;
      skipNewline = true;
      state = 1;
    }
  }

  private void parseHeaderLine() {
    byte curChar;

    while (readPos < writeEnd) {
      curChar = buffer[readPos];
      if (bol) {
        // A line end at the start of a line is the blank line that ends the head. A CR is assumed
        // to be followed by LF, so two bytes are skipped; a CR that is the last byte read is
        // passed over, and its LF ends the head once it has arrived.
        if (curChar != ' ' && curChar != '\t') {
          if (curChar == '\r') {
            if (readPos + 1 == writeEnd) {
              readPos++;
              break;
            }
            readPos += 2;
            state = 2;
            break;
          }
          else if (curChar == '\n') {
            readPos++;
            state = 2;
            break;
          }
          // Any other character starts a new header. Stepping back to the LF keeps it out of this
          // header and leaves it for skipNewline.
          readPos--;
          break;
        }
        // Leading whitespace continues the previous header line
        bol = false;
      }

      if (curChar == '\n') {
        bol = true;
      }
      readPos++;
    }

    // A line is passed on once its end is known: the head is over or the next line has begun.
    // Otherwise the scan goes on after the next read.
    if (state == 2 || readPos < writeEnd) {
      httpConnection.parseHeaderLine(
        new String(buffer, lineStart, readPos-lineStart));
      lineStart = readPos;
      bol = false;
      if (state == 2) {
        skipNewline = false;
      } else {
        skipNewline = true;
      }
    }
  }

}
