/*
 * Serves the count bytes of buf starting at pos first, then reads from the wrapped stream; buf
 * becomes null once those bytes are used up.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

class MyInputStream
	extends InputStream {

	private InputStream in;
	private byte buf[];
	private int pos;
	private int count;

	MyInputStream(InputStream in,byte buf[],int pos,int count) {
		this.in = in;
		this.buf = buf;
		this.pos = pos;
		this.count = count;
	}
	public synchronized int available()
		throws IOException {

		if (buf!=null)
			return count;
		return in.available();
	}

	public synchronized void close()
		throws IOException {

		buf = null;
		in.close();
	}

	public synchronized int read()
		throws IOException {

		if (buf!=null) {
			byte ret = buf[pos++];
			count--;
			if (count<=0)
				buf = null;
			return ret & 0xff;
		}
		return in.read();
	}

	public synchronized int read(byte[] b, int off, int len)
		throws IOException {

		int n=0;
		if (buf!=null) {
			// A request smaller than what is buffered uses only the buffer; for example, count 10
			// and len 4 copies 4 and leaves 6.
			if (len < count) {
				System.arraycopy(buf,pos,b,off,len);
				pos += len;
				count -= len;
				return len;
			}

			System.arraycopy(buf,pos,b,off,count);
			n = count;
			off += count;
			len -= count;
			count = 0;
			buf = null;
		}
		int n2 = in.read(b,off,len);
		// If the stream is at its end after the buffer was drained, the drained bytes are still
		// returned; for example, 3 buffered then -1 gives 3.
		if ((n2<0)&&(n>0))
			return n;
		else if (n2<0)
			return n2;
		return n+n2;
	}
}
