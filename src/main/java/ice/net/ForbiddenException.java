package ice.net;

import java.io.IOException;

/**
 * The server answered 403.
 */
public class ForbiddenException extends IOException {
    /**
     * An IOException, so it can be caught along with other I/O failures of a request.
     */
    public ForbiddenException(String message) {
        super(message);
    }
}
