/*
 * Alerts are two bytes long. One constructor parses a received record and the other builds an
 * alert for toByteArray to send. getDescriptionString turns the description code into a readable
 * name.
 */
package ice.ssl;

/**
 * An alert message: its level and its description.
 */
final class Alert {

    /**
     * Alert levels, written as the first byte of the message.
     */
    static final int WARNING = 1;
    static final int FATAL = 2;

    /**
     * Description codes this package builds alerts with; getDescriptionString also names codes
     * that have no constant here.
     */
    static final int CLOSE_NOTIFY = 0;
    static final int UNEXPECTED_MESSAGE = 10;
    static final int BAD_RECORD_MAC = 20;
    static final int HANDSHAKE_FAILURE = 40;
    static final int NO_CERTIFICATE = 41;
    static final int BAD_CERTIFICATE = 42;
    static final int ILLEGAL_PARAMETER = 47;

    private int level;
    private int description;

    /**
     * Reads the alert carried by a record.
     */
    Alert(SSLPlaintext record) {
        // Expects at least two data bytes in the record; masking keeps both codes in 0..255.
        level = record.data[0] & 0xFF;
        description = record.data[1] & 0xFF;
    }

    Alert(int level, int description) {
        this.level = level;
        this.description = description;
    }

    /**
     * Level first, then description; each cast keeps only the low byte.
     */
    byte[] toByteArray() {
        return new byte[] {(byte) level, (byte) description};
    }

    String getDescriptionString() {
        switch (description) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        // An unlisted code falls back to its number; for example, 99 gives "alert 99".
        default: return "alert " + description;
        }
    }
}
