package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;

import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The shared pieces of the handshake and record layers: set-up, byte helpers, the TLS PRF, the
 * record MACs, random bytes, RSA encryption and the server certificate checks.
 */
final class Util {

    /** The SSL 3.0 MAC and finished pads. */
    static final byte[] PAD1 = fill(0x36, 48);
    /**
     * MD5 uses the first 48 bytes of each pad, SHA the first 40.
     */
    static final byte[] PAD2 = fill(0x5c, 48);

    /**
     * Also serves as init's flag: non-null means init has finished.
     */
    private static RandomAdapter random;

    /**
     * The cipher and signature names of this product, served from Cryptix's classes. Entries put
     * after a provider is constructed are not seen by the Cryptix cipher lookup, so they are put
     * here; the JDK's lookup does not see Cryptix's own signature names.
     */
    static final class Names extends Provider {
        Names() {
            super("ICE", 1.0, "RC4 and RC2 as IC4 and IC2; SHA/RSA, MD5/RSA and MD2/RSA signatures");
            put("Cipher.IC4", "cryptix.provider.cipher.RC4");
            put("Cipher.IC2", "cryptix.provider.cipher.RC2");
            put("Signature.SHA/RSA", "cryptix.provider.rsa.SHA1_RSA_PKCS1Signature");
            put("Signature.MD5/RSA", "cryptix.provider.rsa.MD5_RSA_PKCS1Signature");
            put("Signature.MD2/RSA", "cryptix.provider.rsa.MD2_RSA_PKCS1Signature");
        }
    }

    /**
     * Installs Cryptix ahead of the JDK's providers, so that the Cryptix cipher lookup finds its
     * own DES, DES-EDE3 and RC2, and this product's names; starts the random generator. Later
     * calls do nothing.
     */
    static synchronized void init() {
        if (random != null)
            return;
        // Inserting at a position moves the providers already there down. A provider already
        // present keeps its place.
        if (Security.getProvider("Cryptix") == null)
            Security.insertProviderAt(new cryptix.provider.Cryptix(), 1);
        if (Security.getProvider("ICE") == null)
            Security.insertProviderAt(new Names(), 2);
        // Set only after the providers are in, so a failure above leaves random null and a later
        // call tries again.
        random = new RandomAdapter();
        random.init();
    }

    private static byte[] fill(int value, int length) {
        byte[] b = new byte[length];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The unsigned big-endian number in len bytes at off.
     */
    static int readInt(byte[] b, int off, int len) {
        // len must be at most 4. Four bytes with the top bit set come out negative.
        int n = 0;
        for (int i = 0; i < len; i++)
            n = (n << 8) | (b[off + i] & 0xFF);
        return n;
    }

    /**
     * Prints the bytes in hex, 16 to a line.
     */
    static void println(byte[] b, int off, int len) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (i > 0 && i % 16 == 0)
                line.append("\n               ");
            // OR-ing 0x100 and dropping the first digit always gives two digits: 0x0A prints as
            // "0a".
            line.append(Integer.toHexString((b[off + i] & 0xFF) | 0x100).substring(1)).append(' ');
        }
        System.out.println(line);
    }

    /**
     * The TLS 1.0 pseudo-random function: P_MD5 over the first half of the secret XOR P_SHA1 over
     * the second half, both of label + seed.
     */
    static byte[] prf(int length, byte[] secret, String label, byte[] seed) {
        // The halves overlap by one byte when the length is odd. 47 bytes give halves 0..23 and
        // 23..46, each 24 bytes long.
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] labelSeed = concat(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
        // Each stream gives exactly length bytes; they are then combined by XOR.
        byte[] result = pHash("HmacMD5", s1, labelSeed, length);
        byte[] sha = pHash("HmacSHA1", s2, labelSeed, length);
        for (int i = 0; i < length; i++)
            result[i] ^= sha[i];
        return result;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // SecretKeySpec refuses an empty key; HMAC pads the key with zeros, so one zero byte
            // gives the same MAC
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
            byte[] result = new byte[length];
            byte[] a = seed;
            for (int pos = 0; pos < length;) {
                // A(i) = HMAC(A(i-1)) with A(0) = seed, and each block is HMAC(A(i) + seed). MD5
                // yields 16 bytes per round, SHA-1 20, so 12 bytes need one round of each.
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(seed);
                // The last block is cut to what is still needed.
                int n = Math.min(block.length, length - pos);
                System.arraycopy(block, 0, result, pos, n);
                pos += n;
            }
            return result;
        } catch (java.security.GeneralSecurityException e) {
            throw new SecurityException("Algorithm not found : " + algorithm);
        }
    }

    /**
     * The MAC of one SSL 3.0 or TLS 1.0 record: read selects the server's secret and read
     * sequence number, otherwise the client's write side is used. Empty when the suite has no MAC.
     */
    static byte[] computeRecordMac(boolean read, SessionState ss, ConnectionState cs, int type, byte[] data) {
        // hashType 0 means no MAC, 1 means MD5, and any other value means SHA-1.
        if (ss.hashType == 0)
            return new byte[0];
        byte[] secret = read ? cs.serverMacSecret : cs.clientMacSecret;
        long seq = read ? cs.readSequence : cs.writeSequence;
        // Header: 8 sequence bytes, 1 type byte, 2 version bytes for TLS only, then 2 length
        // bytes. That is 11 bytes for SSL 3.0 and 13 for TLS.
        byte[] header = new byte[ss.protocolVersion == 2 ? 11 : 13];
        for (int i = 0; i < 8; i++)
            header[i] = (byte) (seq >> (8 * (7 - i)));
        header[8] = (byte) type;
        if (ss.protocolVersion != 2) {
            // Any protocolVersion other than 2 is MACed with version 3,1.
            header[9] = 3;
            header[10] = 1;
        }
        header[header.length - 2] = (byte) (data.length >> 8);
        header[header.length - 1] = (byte) data.length;
        try {
            if (ss.protocolVersion != 2) {
                String algorithm = ss.hashType == 1 ? "HmacMD5" : "HmacSHA1";
                Mac mac = Mac.getInstance(algorithm);
                mac.init(new SecretKeySpec(secret, algorithm));
                mac.update(header);
                return mac.doFinal(data);
            }
            MessageDigest md = MessageDigest.getInstance(ss.hashType == 1 ? "MD5" : "SHA");
            int pad = ss.hashType == 1 ? 48 : 40;
            md.update(secret);
            md.update(PAD1, 0, pad);
            md.update(header);
            md.update(data);
            byte[] inner = md.digest();
            md.update(secret);
            md.update(PAD2, 0, pad);
            // digest(inner) feeds the inner hash after the outer pad, then finishes.
            return md.digest(inner);
        } catch (java.security.GeneralSecurityException e) {
            throw new SecurityException("Algorithm not found : " + e.getMessage());
        }
    }

    /**
     * The MAC of one SSL 2.0 record: MD5 of the sender's write key, the data with its padding and
     * the sequence number.
     */
    static byte[] computeMac(boolean read, SessionState ss, ConnectionState cs, byte[] data) {
        if (ss.hashType == 0)
            return new byte[0];
        // SSL 2.0 sequence numbers are 32 bits, so only the low four bytes of seq are hashed.
        long seq = read ? cs.readSequence : cs.writeSequence;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The sending side's write key. data must already include its padding.
            md.update(read ? cs.serverWriteKey : cs.clientWriteKey);
            md.update(data);
            return md.digest(new byte[] {(byte) (seq >> 24), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq});
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new SecurityException("Algorithm not found : MD5 digest");
        }
    }

    static SecureRandom getSecureRandom() {
        // Runs init first, so the providers are installed and random exists.
        init();
        return random.getSecureRandom();
    }

    static void secureRandom(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        getSecureRandom().nextBytes(r);
        System.arraycopy(r, 0, b, off, len);
    }

    /**
     * PKCS #1 block type 2 RSA encryption with the server's public key, by the JDK.
     */
    static byte[] rsaEncrypt(byte[] data, Key key) {
        try {
            // Naming SunJCE keeps the Cryptix provider, which is installed first, out of the
            // lookup. The key must be one the JDK accepts as an RSA key.
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, key, getSecureRandom());
            return rsa.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new SecurityException("RSA encryption failed: " + e.getMessage());
        }
    }

    /**
     * Decodes the server's certificate chain (the first certificate, then each next one after
     * its three length bytes), makes the first one's key the session's peer key, and checks the
     * chain: dates, each signature by the next certificate, and the last one against the trusted
     * CA list, unless the server's certificate is in the trusted site list. The result is left in
     * hs.certificateEvent.
     */
    static void treatCert(byte[] chain, SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs) {
        Vector certs = new Vector();
        Vector errors = new Vector();
        try {
            for (int pos = 0; pos < chain.length;) {
                // getInstance is given everything from pos on; only the length of the encoding it
                // returns moves pos.
                byte[] rest = new byte[chain.length - pos];
                System.arraycopy(chain, pos, rest, 0, rest.length);
                X509Certificate cert = X509Certificate.getInstance(rest);
                certs.addElement(cert);
                // Skips the certificate and the three length bytes of the next one. After the last
                // certificate, pos passes chain.length and the loop ends.
                pos += cert.getEncoded().length + 3;
            }
        } catch (CertificateException e) {
            // A decoding failure ends the loop. The certificates read so far are kept, and the
            // chain is not checked.
            errors.addElement(e);
        }
        X509Certificate[] certificates = new X509Certificate[certs.size()];
        certs.copyInto(certificates);
        hs.certificates = certificates;
        if (certificates.length > 0)
            ss.peerKey = certificates[0].getPublicKey();
        // A server certificate found in the trusted site list skips every check, dates included.
        if (errors.isEmpty() && !contains(SSLSocket.trustedSiteCerts, certificates[0]))
            checkChain(certificates, errors);
        Exception[] list = new Exception[errors.size()];
        errors.copyInto(list);
        hs.certificateEvent = new CertificateEvent(socket, certificates, list);
    }

    private static void checkChain(X509Certificate[] certificates, Vector errors) {
        for (int i = 0; i < certificates.length; i++) {
            try {
                // Each date and signature failure is collected; none of them stops the remaining
                // checks.
                certificates[i].checkValidity();
            } catch (CertificateException e) {
                errors.addElement(e);
            }
            if (i + 1 < certificates.length)
                verify(certificates[i], certificates[i + 1], errors);
        }
        X509Certificate last = certificates[certificates.length - 1];
        for (Enumeration e = SSLSocket.trustedCACerts.getList(); e.hasMoreElements();) {
            X509Certificate ca = (X509Certificate) e.nextElement();
            // The first trusted CA whose subject equals the last certificate's issuer decides; no
            // other CA is tried.
            if (ca.getSubjectDN().equals(last.getIssuerDN())) {
                // A last certificate that is itself the trusted CA is accepted without checking
                // its signature.
                if (!ca.equals(last))
                    verify(last, ca, errors);
                return;
            }
        }
        // Added only when no trusted CA matched.
        errors.addElement(new CertificateException("The issuer is not a trusted certification authority: "
                + last.getIssuerDN().getName()));
    }

    private static void verify(X509Certificate cert, X509Certificate issuer, Vector errors) {
        try {
            // Any failure, including an unusable key, becomes one CertificateException naming both
            // subjects.
            cert.verify(issuer.getPublicKey());
        } catch (Exception e) {
            errors.addElement(new CertificateException("The certificate of " + cert.getSubjectDN().getName()
                    + " is not signed by " + issuer.getSubjectDN().getName() + ": " + e.getMessage()));
        }
    }

    private static boolean contains(ServerCertificateList list, X509Certificate cert) {
        for (Enumeration e = list.getList(); e.hasMoreElements();)
            if (cert.equals(e.nextElement()))
                return true;
        return false;
    }
}
