package ice.net;

import java.io.IOException;

/**
 * The server answered 404.
 */
public class URLNotFoundException extends IOException {
    /**
     * An IOException, so it can be caught along with other I/O failures of a request.
     */
    public URLNotFoundException(String message) {
        super(message);
    }
}
