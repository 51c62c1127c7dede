/*
 * Holds y and its parameters without change; DHKeyAgreement reads y through getY.
 */
package ice.crypto;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * A Diffie-Hellman public value y = g^x mod p with its parameters.
 */
public class DHPublicKey implements PublicKey {

    private BigInteger y;
    private DHParameterSpec params;

    public DHPublicKey(BigInteger y, DHParameterSpec params) {
        this.y = y;
        this.params = params;
    }

    public BigInteger getY() {
        return y;
    }

    public DHParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "DH";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        // The two's-complement form, which may start with a zero sign byte.
        return y.toByteArray();
    }
}
