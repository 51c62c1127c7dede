package ice.crypto;

/**
 * Carries only the message of the JDK exception that KeyStore caught.
 */
public class KeyStoreException extends Exception {
    public KeyStoreException(String message) {
        super(message);
    }
}
