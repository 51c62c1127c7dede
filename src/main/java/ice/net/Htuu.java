package ice.net;

import java.util.Base64;

/**
 * Base64 for the Basic authentication credentials.
 */
class Htuu {
    static String encode(String s) {
        // getBytes uses the platform charset, so non-ASCII credentials depend on it.
        return Base64.getEncoder().encodeToString(s.getBytes());
    }
}
