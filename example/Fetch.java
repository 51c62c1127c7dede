import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Fetches the URL given on the command line through ice.net and prints the status line, the
 * headers and the body.
 */
public class Fetch {
    public static void main(String[] args) throws Exception {
        // The handler factory is installed before any URL is built, so new URL(args[0]) uses
        // ice.net. The JDK accepts a factory only once per JVM.
        URL.setURLStreamHandlerFactory(new ice.net.URLStreamHandlerFactory());
        String ca = System.getProperty("ca");
        if (ca != null) {
            // for https: speak TLS 1.0 and trust the certification authority in the file given
            ice.ssl.SSLSocket.setProtocols(4);
            ice.ssl.ServerCertificateList trusted = new ice.ssl.ServerCertificateList();
            trusted.addCertificate(ice.cert.X509Certificate.getInstance(Files.readAllBytes(Path.of(ca))));
            ice.ssl.SSLSocket.setTrustedCACertList(trusted);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
        InputStream in = connection.getInputStream();
        // Field 0 is the status line and has no key. The keys start at 1 and end at the first
        // null.
        System.out.println(connection.getHeaderField(0));
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
            System.out.println(connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
        System.out.println();
        in.transferTo(System.out);
        in.close();
    }
}
