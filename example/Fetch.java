import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the URL given on the command line through ice.net and prints the status line, the
 * headers and the body.
 */
public class Fetch {
    public static void main(String[] args) throws Exception {
        URL.setURLStreamHandlerFactory(new ice.net.URLStreamHandlerFactory());
        HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
        InputStream in = connection.getInputStream();
        System.out.println(connection.getHeaderField(0));
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
            System.out.println(connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
        System.out.println();
        in.transferTo(System.out);
        in.close();
    }
}
