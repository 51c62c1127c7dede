/*
 * Frames outgoing bytes into SSL records on the wrapped stream. It adds a MAC and padding, then
 * encrypts with the cipher that setStates builds. Every write path funnels into write(type, buf):
 * while handshake mode is on, application data (type 23) is held in handshakeBuffer, sessions with
 * protocolVersion 1 go through writeSslv2Record, and all others are cut into chunks of at most
 * 16384 bytes, each sent behind a five-byte header. Each record sent increments
 * conState.writeSequence. setStates must run before writing under a non-zero cipherType, or
 * encryption throws IllegalStateException.
 */
package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import xjava.security.Cipher;
import xjava.security.FeedbackCipher;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

final class WriteRecord extends FilterOutputStream {
    
    private SessionState sesState;
    private ConnectionState conState;
    
    /**
     * Stays null when cipherType is 0, and records then go out with a MAC but unencrypted.
     */
    private Cipher cipher;
    private Key key;
    
    private boolean handshake;
    private boolean closed;
    private ByteArrayOutputStream handshakeBuffer = new ByteArrayOutputStream();
    /**
     * Set by encryptSslv2Record and read right after by writeSslv2Record to choose the header
     * form, so the two calls must stay paired per record.
     */
    private int padLength;
    
    public WriteRecord(OutputStream stream, SessionState sesState, ConnectionState conState) {
        super(stream);
        this.sesState = sesState;
        this.conState = conState;
    }
    
    public void setHandshake(boolean flag) throws IOException {
        // Application data written during the handshake is sent once it is over.
        if (handshake && !flag) {
            handshake = flag;
            if (handshakeBuffer.size() > 0)
                write(23, handshakeBuffer.toByteArray());
            handshakeBuffer.reset();
        }
        handshake = flag;
    }
    
    public void close() throws IOException {
        closed = true;
        super.close();
    }
    
    public void setStates(ConnectionState coState, SessionState sesState) {
        // Under protocolVersion 1 the write sequence carries over into the new connection state
        // instead of starting from the new state's value.
        if (sesState.protocolVersion == 1) {
            coState.writeSequence = this.conState.writeSequence;
        }
        this.conState = coState;
        this.sesState = sesState;
        // Cleared before setup, so a failed setup leaves no old cipher in place, and a later write
        // with a non-zero cipherType throws instead of encrypting with stale keys.
        cipher = null;
        if (sesState.cipherType == 0)
            return;
        try {
            if (!sesState.blockCipher) {
                cipher = Cipher.getInstance(sesState.cipherName);
            } else {
                // Block ciphers run in CBC mode, seeded with clientWriteIV.
                Cipher cipher1 = Cipher.getInstance(sesState.cipherName + "/CBC");
                ((FeedbackCipher) cipher1).setInitializationVector(sesState.clientWriteIV);
                cipher = cipher1;
            }
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw rethrow(nosuchalgorithmexception);
        }
        if (cipher != null) {
            key = new SimpleKey(sesState.cipherName, coState.clientWriteKey);
            try {
                cipher.initEncrypt(key);
            } catch (KeyException keyexception) {
                cipher = null;
                throw rethrow(keyexception);
            }
        }
    }
    
    SessionState getSessionState() {
        return sesState;
    }
    
    public void write(byte[] buffer, int off, int len) throws IOException {
        // The record writer takes a whole array, so the requested slice is copied out first.
        byte[] temp = new byte[len];
        System.arraycopy(buffer, off, temp, 0, len);
        write(23, temp);
    }
    
    void write(int type, byte[] buf) {
        try {
            // Only content types 20 to 23 are accepted; anything else raises
            // IllegalArgumentException.
            if (type >= 20 && type <= 23) {
                if (type == 23 && handshake) {
                    if (handshakeBuffer != null) {
                        handshakeBuffer.write(buf);
                    }
                    return;
                }
                if (sesState.protocolVersion == 1) {
                    writeSslv2Record(type, buf);
                    return;
                }
                // Ceiling division: 40000 bytes give 2 + 1 = 3 records of 16384, 16384 and 7232
                // bytes, while an empty buffer gives 0 records and writes nothing.
                int records = buf.length / 16384 + (buf.length % 16384 != 0 ? 1 : 0), i;
                for (i = 0; i < records; i++) {
                    byte[] obuf;
                    obuf = new byte[Math.min(buf.length - i * 16384, 16384)];
                    System.arraycopy(buf, i * 16384, obuf, 0, obuf.length);
                    byte[] temp = encryptRecord(type, obuf);
                    byte[] header = new byte[5];
                    header[0] = (byte) type;
                    header[1] = (byte) (sesState.protocolVersion != 1 ? 3 : 2);
                    // Version bytes are major 3 and minor 0 when protocolVersion is 2, otherwise
                    // minor 1.
                    header[2] = (byte) (sesState.protocolVersion == 1 || sesState.protocolVersion == 2 ? 0 : 1);
                    // Big-endian length of the encrypted payload, not of the plaintext chunk.
                    header[3] = (byte) (temp.length >> 8);
                    header[4] = (byte) (temp.length & 0xff);
                    // After close the record is dropped, but the sequence number still advances.
                    if (!closed) {
                        out.write(header);
                        out.write(temp);
                    }
                    conState.writeSequence++;
                }
            } else {
                throw new IllegalArgumentException("Unknown content type : " + type);
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }
    
    public void write(int b) throws IOException {
        write(23, new byte[] {(byte) b});
    }
    
    private byte[] encryptRecord(int type, byte[] buf) {
        byte[] mac = Util.computeRecordMac(false, sesState, conState, type, buf);
        byte[] plain, encrypted;
        if (sesState.blockCipher) {
            // Pads to a multiple of 8 with a final pad-count byte: data 10 plus MAC 16 is 26, 26 %
            // 8 = 2, pad = 5, total 10 + 16 + 5 + 1 = 32. Pad ranges from 0 to 7.
            int pad = 7 - (buf.length + mac.length) % 8;
            plain = new byte[buf.length + mac.length + pad + 1];
            System.arraycopy(buf, 0, plain, 0, buf.length);
            System.arraycopy(mac, 0, plain, buf.length, mac.length);
            for (int i = buf.length + mac.length; i < buf.length + mac.length + pad; i++)
                plain[i] = (byte) pad;
            
            plain[buf.length + mac.length + pad] = (byte) pad;
        } else {
            plain = new byte[buf.length + mac.length];
            System.arraycopy(buf, 0, plain, 0, buf.length);
            System.arraycopy(mac, 0, plain, buf.length, mac.length);
        }
        if (cipher == null) {
            if (sesState.cipherType != 0)
                throw new IllegalStateException("cipher not initialized");
            encrypted = plain;
        } else {
            encrypted = cipher.crypt(plain);
        }
        return encrypted;
    }
    
    private void writeSslv2Record(int type, byte[] buf) {
        try {
            // a three-byte header holds at most 16383 bytes of MAC, data and padding
            int max = 16383 - sesState.macSize - 8;
            // For an empty buffer, (-1) / max is 0 in Java, so one empty record is still sent,
            // unlike the path that uses 16384-byte chunks.
            int records = (buf.length - 1) / max + 1, i;
            for (i = 0; i < records; i++) {
                byte[] obuf = new byte[Math.min(buf.length - i * max, max)];
                System.arraycopy(buf, i * max, obuf, 0, obuf.length);
                byte[] temp = encryptSslv2Record(type, obuf), header;
                // two-byte header without padding, three-byte header carrying the pad length otherwise
                if (padLength == 0) {
                    header = new byte[2];
                    // The set high bit marks the two-byte form, which leaves 15 bits for the
                    // length.
                    header[0] = (byte) ((temp.length >> 8) | 0x80);
                    header[1] = (byte) (temp.length & 0xff);
                } else {
                    header = new byte[3];
                    header[0] = (byte) (temp.length >> 8);
                    header[1] = (byte) (temp.length & 0xff);
                    header[2] = (byte) padLength;
                }
                if (!closed) {
                    out.write(header);
                    out.write(temp);
                }
                conState.writeSequence++;
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    private byte[] encryptSslv2Record(int type, byte[] buf) {
        byte[] encrypted, tempmac, tempBuf;
        if (sesState.blockCipher) {
            // Ranges from 1 to 8, never 0, for block ciphers: data 20 plus macSize 16 is 36, 36 %
            // 8 = 4, pad = 4. When the sum is already a multiple of 8, a full 8 bytes are added.
            // The padding bytes stay zero.
            padLength = 8 - (buf.length + sesState.macSize) % 8;
            tempBuf = new byte[buf.length + padLength];
            System.arraycopy(buf, 0, tempBuf, 0, buf.length);
        } else {
            padLength = 0; tempBuf = buf;
        }
        // The MAC covers data plus padding and is placed in front of them in the output.
        tempmac = Util.computeMac(false, sesState, conState, tempBuf);
        encrypted = new byte[tempBuf.length + tempmac.length];
        System.arraycopy(tempmac, 0, encrypted, 0, tempmac.length);
        System.arraycopy(tempBuf, 0, encrypted, tempmac.length, tempBuf.length);
        if (cipher == null) {
            if (sesState.cipherType != 0)
                throw new IllegalStateException("cipher not initialized");
            return encrypted;
        } else {
            return cipher.crypt(encrypted);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception escapes unwrapped, and the
        // RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
