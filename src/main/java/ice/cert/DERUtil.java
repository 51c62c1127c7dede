package ice.cert;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * DER encoding of the few ASN.1 types that the certificate code writes, and the header reading
 * that it needs to walk a structure.
 */
class DERUtil {

    /**
     * One element: the identifier octet from tag class (0 universal, 1 application, 2 context,
     * 3 private), tag number and constructed flag, then the length and the content.
     */
    static byte[] encode(int tagClass, int tagNumber, boolean constructed, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Class goes in bits 8-7, the constructed flag is 0x20 and the tag number takes the low
        // five bits, so tag numbers must be below 31. For example, (0, 0x10, true) gives 0x30.
        out.write((tagClass << 6) | (constructed ? 0x20 : 0) | tagNumber);
        int length = content.length;
        // Lengths below 128 use the short form. Longer ones write 0x80 plus the count of length
        // octets, then the length big-endian: 300 gives 82 01 2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            // 300 has 9 significant bits, so (9 + 7) / 8 = 2 octets.
            int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--)
                out.write(length >> (8 * i));
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }

    static byte[] encodeSequence(byte[][] elements) {
        return encode(0, 0x10, true, concat(elements));
    }

    static byte[] encodeSet(byte[][] elements) {
        return encode(0, 0x11, true, concat(elements));
    }

    /**
     * The encoded element with its tag replaced by the context tag, keeping its constructed flag.
     */
    static byte[] encodeImplicit(int tag, byte[] encoded) {
        byte[] result = encoded.clone();
        // Context class is 0x80. For example, a SEQUENCE (0x30) under tag 0 becomes 0xA0. The tag
        // must be below 31.
        result[0] = (byte) (0x80 | (encoded[0] & 0x20) | tag);
        return result;
    }

    static byte[] encodeOID(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one octet, 40 * first + second: "1.2" gives 42. At least two
        // arcs are required.
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            int groups = 1;
            // Each arc is written base 128 with the high bit set on every group but the last: 840
            // gives 86 48.
            while ((arc >> (7 * groups)) != 0)
                groups++;
            for (int g = groups - 1; g >= 0; g--)
                out.write((int) ((arc >> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
        }
        return encode(0, 6, false, out.toByteArray());
    }

    static byte[] encodeInteger(int value) {
        // toByteArray gives the minimal two's complement that DER wants: 128 gives 00 80, and -1
        // gives FF.
        return encode(0, 2, false, BigInteger.valueOf(value).toByteArray());
    }

    /**
     * Reads the element header at off: {identifier octet, offset of the content, content length}.
     */
    static int[] header(byte[] der, int off) {
        // Only single-octet tags are read. In the long form the low seven bits count the length
        // octets: 82 01 2C at off gives length 300 with the content at off + 4.
        int tag = der[off] & 0xFF;
        int length = der[off + 1] & 0xFF;
        int content = off + 2;
        if (length >= 0x80) {
            int bytes = length & 0x7F;
            length = 0;
            for (int i = 0; i < bytes; i++)
                length = (length << 8) | (der[content++] & 0xFF);
        }
        return new int[] {tag, content, length};
    }

    /**
     * The arcs of the OID content that starts at off.
     */
    static int[] decodeOID(byte[] der, int off, int length) {
        // One arc ends at each octet with the high bit clear, plus one because the first octet
        // holds two arcs. 2A 86 48 86 F7 0D gives 4 arcs.
        int count = 1;
        for (int i = off; i < off + length; i++)
            if ((der[i] & 0x80) == 0)
                count++;
        int[] arcs = new int[count];
        int first = der[off] & 0xFF;
        // A first octet of 80 or more always means arc 0 is 2, and the rest goes to arc 1: 0x51
        // gives 2.1.
        arcs[0] = Math.min(first / 40, 2);
        arcs[1] = first - 40 * arcs[0];
        int arc = 0;
        for (int i = off + 1, n = 2; i < off + length; i++) {
            arc = (arc << 7) | (der[i] & 0x7F);
            if ((der[i] & 0x80) == 0) {
                arcs[n++] = arc;
                arc = 0;
            }
        }
        return arcs;
    }

    private static byte[] concat(byte[][] elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < elements.length; i++)
            out.write(elements[i], 0, elements[i].length);
        return out.toByteArray();
    }
}
