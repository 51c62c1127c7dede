/*
 * Opens HTTPS connections either directly or through a proxy tunnel. The constructor stores the
 * host and port to dial: those of the "https" proxy that the ProxyManager picks, or otherwise
 * those of the URL. createSocket either opens an SSLSocket to the given address, or opens a plain
 * socket, sends a CONNECT, skips the proxy's reply headers and wraps that socket in an SSLSocket.
 */
package ice.net;

import ice.ssl.SSLSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/* Class to load a document by url.
 */

public class HttpsURLConnection extends HttpURLConnection {

    /**
     * Create a connection by given url.
     */

    public HttpsURLConnection(URL url) {
        super(url);

        ProxyManager pm = getProxyManager();   
        if (pm!=null) currentProxy = pm.whatProxy(getURL().getHost(),"https");
     
        if (currentProxy == null) {
            host = getURL().getHost();
            port = getURL().getPort() < 0 ? getDefaultPort() : getURL().getPort();
        }
        else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
        }
    }

    protected int  getDefaultPort() { return 443; }

    Socket createSocket(InetAddress addr,int port) {
        try {
            if (getProxy()!=null) {
                Socket socket = new Socket(addr,port);
                OutputStream os=socket.getOutputStream();
                InputStream  is=socket.getInputStream();

                String istr = getURL().getHost();
                int p = getURL().getPort();
                if (p==-1) p = getDefaultPort();
                // The tunnel names the URL's host and port, not the proxy's; a missing port again
                // means 443.
                os.write(new String("CONNECT "+istr+":"+p+" HTTP/1.0 \n\n").getBytes());
                char ch,ch1,ch2,ch3;
                boolean ok;
                // Spaces keep the four-character window from matching before four characters have
                // been read.
                ch=ch1=ch2=ch3= ' ';
                // skip the proxy's reply up to the blank line ending its headers
                for(ok=false; !ok; ) {
                    ch3=ch2;
                    ch2=ch1;
                    ch1=ch;
                    // A proxy that closes before the blank line ends the tunnel with an error.
                    int c = is.read();
                    if (c == -1)
                        throw new java.io.EOFException("Proxy closed the connection during CONNECT");
                    ch=(char)c;
                    // Matches once the last four characters read are CR LF CR LF.
                    if ((ch1=='\r')&&(ch=='\n')&&(ch3=='\r')&&(ch2=='\n'))
                        ok=true;
                }
                // The tunnelled socket is wrapped with the URL's host name rather than the
                // proxy's.
                return new SSLSocket(socket,getURL().getHost());
            }
            else {
                return new SSLSocket(addr,port);
            }
        }
        catch( Throwable e ){ throw sneakyThrow(e); }
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call, so checked exceptions pass out of
        // createSocket without a throws clause.
        throw (T) thrown;
    }
}
