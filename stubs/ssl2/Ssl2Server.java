package ssl2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in SSL 2.0 server for the tests and for runs by hand, since no package served here runs
 * one. It does the server's half of the SSL 2.0 handshake and record layer on the JDK's crypto:
 * SERVER-HELLO with its certificate and the cipher kinds it shares with the client, the RSA
 * decryption of CLIENT-MASTER-KEY, the key material, SERVER-VERIFY, SERVER-FINISHED with a new
 * session id, a session-id hit for a known session, and the MAC and encryption of every record.
 * After the handshake it echoes each record it reads. It is no product code.
 *
 * Run: java stubs/ssl2/Ssl2Server.java PORT KEYSTORE.p12 PASSWORD ALIAS
 */
public class Ssl2Server implements Closeable {

    /** The cipher kinds taken, in the server's order: RC4, RC4 export, RC2, RC2 export, DES, 3DES. */
    public static final int[] KINDS = {0x010080, 0x020080, 0x030080, 0x040080, 0x060040, 0x0700c0};

    /** What each connection did, in order: "hello", "hit", "kind 0x...", "echo ...", "end". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** When set, one byte of the next record sent after the handshake is flipped. */
    public volatile boolean tamper;

    private final ServerSocket server;
    private final byte[] certificate;
    private final PrivateKey key;
    private final int[] kinds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[][]> sessions = new ConcurrentHashMap<>();

    public Ssl2Server(int port, byte[] certificate, PrivateKey key, int[] kinds) throws IOException {
        this.certificate = certificate;
        this.key = key;
        this.kinds = kinds;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            new Connection(socket).run();
                        } catch (Exception e) {
                            log.add("error " + e);
                        }
                    }).start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** One client: the record layer's state and the handshake. */
    private class Connection {
        final DataInputStream in;
        final OutputStream out;
        int readSequence;
        int writeSequence;
        Cipher readCipher;
        Cipher writeCipher;
        byte[] readKey;
        byte[] writeKey;
        boolean block;

        Connection(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() throws Exception {
            byte[] hello = read();
            if (hello == null || hello[0] != 1)
                return;
            int specsLength = u16(hello, 3);
            int idLength = u16(hello, 5);
            int challengeLength = u16(hello, 7);
            byte[] challenge = Arrays.copyOfRange(hello, 9 + specsLength + idLength, 9 + specsLength + idLength + challengeLength);
            byte[] connectionId = new byte[16];
            random.nextBytes(connectionId);
            byte[][] session = sessions.get(HexFormat.of().formatHex(hello, 9 + specsLength, 9 + specsLength + idLength));
            log.add("hello");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (session != null) {
                log.add("hit");
                reply.write(new byte[] {4, 1, 0, 0, 2, 0, 0, 0, 0, 0, 16});
                reply.write(connectionId);
                write(reply.toByteArray());
            } else {
                ByteArrayOutputStream shared = new ByteArrayOutputStream();
                for (int kind : kinds)
                    for (int i = 9; i < 9 + specsLength; i += 3)
                        if (((hello[i] & 0xFF) << 16 | (hello[i + 1] & 0xFF) << 8 | (hello[i + 2] & 0xFF)) == kind)
                            shared.write(new byte[] {(byte) (kind >> 16), (byte) (kind >> 8), (byte) kind});
                if (shared.size() == 0)
                    return;
                reply.write(new byte[] {4, 0, 1, 0, 2});
                reply.write(new byte[] {(byte) (certificate.length >> 8), (byte) certificate.length,
                        (byte) (shared.size() >> 8), (byte) shared.size(), 0, 16});
                reply.write(certificate);
                shared.writeTo(reply);
                reply.write(connectionId);
                write(reply.toByteArray());
                byte[] masterKey = read();
                if (masterKey == null || masterKey[0] != 2)
                    return;
                // The kind chosen in CLIENT-MASTER-KEY is used as given and is not checked against
                // the kinds offered in SERVER-HELLO.
                int kind = (masterKey[1] & 0xFF) << 16 | (masterKey[2] & 0xFF) << 8 | (masterKey[3] & 0xFF);
                int clear = u16(masterKey, 4), secret = u16(masterKey, 6), arg = u16(masterKey, 8);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                rsa.init(Cipher.DECRYPT_MODE, key);
                byte[] master = concat(Arrays.copyOfRange(masterKey, 10, 10 + clear),
                        rsa.doFinal(masterKey, 10 + clear, secret));
                byte[] keyArg = Arrays.copyOfRange(masterKey, 10 + clear + secret, 10 + clear + secret + arg);
                session = new byte[][] {{(byte) (kind >> 16), (byte) (kind >> 8), (byte) kind}, master, keyArg};
                log.add(String.format("kind 0x%06x", kind));
            }
            startCiphers(session, challenge, connectionId);
            write(concat(new byte[] {5}, challenge));
            byte[] finished = read();
            if (finished == null || finished[0] != 3 || !Arrays.equals(connectionId, Arrays.copyOfRange(finished, 1, finished.length)))
                throw new IOException("bad CLIENT-FINISHED");
            byte[] sessionId = new byte[16];
            random.nextBytes(sessionId);
            sessions.put(HexFormat.of().formatHex(sessionId), session);
            write(concat(new byte[] {6}, sessionId));
            for (byte[] data; (data = read()) != null;) {
                log.add("echo " + new String(data));
                if (tamper) {
                    tamper = false;
                    writeTampered(data);
                } else {
                    write(data);
                }
            }
            log.add("end");
        }

        /** The key material and ciphers of both directions: the server writes what the client reads. */
        void startCiphers(byte[][] session, byte[] challenge, byte[] connectionId) throws Exception {
            int kind = (session[0][0] & 0xFF) << 16 | (session[0][1] & 0xFF) << 8 | (session[0][2] & 0xFF);
            byte[] material = new byte[0];
            // For the export kinds, the full MD5 output is used as the key; no key bits are
            // cleared.
            for (int i = 0; i < (kind == 0x0700c0 ? 3 : kind == 0x060040 ? 1 : 2); i++) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(session[1]);
                md5.update((byte) ('0' + i));
                md5.update(challenge);
                material = concat(material, md5.digest(connectionId));
            }
            int half = material.length / 2;
            writeKey = Arrays.copyOfRange(material, 0, half);
            readKey = Arrays.copyOfRange(material, half, material.length);
            block = kind != 0x010080 && kind != 0x020080;
            String name = block ? (kind == 0x060040 ? "DES" : kind == 0x0700c0 ? "DESede" : "RC2") : "ARCFOUR";
            String transformation = block ? name + "/CBC/NoPadding" : name;
            writeCipher = Cipher.getInstance(transformation, "SunJCE");
            readCipher = Cipher.getInstance(transformation, "SunJCE");
            writeCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(writeKey, name), params(name, session[2]));
            readCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(readKey, name), params(name, session[2]));
        }

        java.security.spec.AlgorithmParameterSpec params(String name, byte[] iv) {
            if (name.equals("ARCFOUR"))
                return null;
            return name.equals("RC2") ? new RC2ParameterSpec(128, iv) : new IvParameterSpec(iv);
        }

        /** Reads one record: the data without MAC and padding, or null at the end. */
        byte[] read() throws Exception {
            int hi = in.read();
            if (hi < 0)
                return null;
            int lo = in.readUnsignedByte();
            int length = (hi & 0x80) != 0 ? (hi & 0x7F) << 8 | lo : (hi & 0x3F) << 8 | lo;
            int pad = (hi & 0x80) != 0 ? 0 : in.readUnsignedByte();
            byte[] record = new byte[length];
            in.readFully(record);
            if (readCipher != null) {
                record = readCipher.update(record);
                byte[] data = Arrays.copyOfRange(record, 16, record.length);
                if (!MessageDigest.isEqual(mac(readKey, data, readSequence), Arrays.copyOf(record, 16)))
                    throw new IOException("bad MAC from the client");
                record = Arrays.copyOf(data, data.length - pad);
            }
            readSequence++;
            return record;
        }

        void write(byte[] data) throws Exception {
            out.write(record(data));
        }

        void writeTampered(byte[] data) throws Exception {
            byte[] record = record(data);
            record[record.length - 1] ^= 1;
            out.write(record);
        }

        /** One record: MAC, data and padding, encrypted once the ciphers are on. */
        byte[] record(byte[] data) throws Exception {
            int pad = 0;
            byte[] body = data;
            if (writeCipher != null) {
                pad = block ? (8 - (data.length + 16) % 8) % 8 : 0;
                byte[] padded = Arrays.copyOf(data, data.length + pad);
                body = writeCipher.update(concat(mac(writeKey, padded, writeSequence), padded));
            }
            writeSequence++;
            byte[] header = pad == 0 ? new byte[] {(byte) (0x80 | body.length >> 8), (byte) body.length}
                    : new byte[] {(byte) (body.length >> 8), (byte) body.length, (byte) pad};
            return concat(header, body);
        }
    }

    /** MD5 of the sender's write key, the data with its padding, and the sequence number. */
    static byte[] mac(byte[] secret, byte[] data, int sequence) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret);
        md5.update(data);
        return md5.digest(new byte[] {(byte) (sequence >> 24), (byte) (sequence >> 16), (byte) (sequence >> 8), (byte) sequence});
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream file = new FileInputStream(args[1])) {
            store.load(file, args[2].toCharArray());
        }
        Ssl2Server server = new Ssl2Server(Integer.parseInt(args[0]),
                store.getCertificate(args[3]).getEncoded(), (PrivateKey) store.getKey(args[3], args[2].toCharArray()), KINDS);
        System.out.println("SSL 2.0 stand-in server on 127.0.0.1:" + server.port());
        for (int shown = 0;; Thread.sleep(200))
            while (shown < server.log.size())
                System.out.println(server.log.get(shown++));
    }
}
