package ice.cryptix;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for the text forms of certificates.
 */
public class Base64 {

    /**
     * One byte per character; characters above 0xFF become '?'.
     */
    public static byte[] isoLatin1ToByteArray(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Lines of 64 characters, each ended by CR LF, the last one too.
     */
    public static byte[] encodeAsByteArray(byte[] data) {
        // The MIME encoder puts no separator after the last line, so CR LF is appended here.
        return isoLatin1ToByteArray(java.util.Base64.getMimeEncoder(64, new byte[] {'\r', '\n'})
                .encodeToString(data) + "\r\n");
    }
}
