/*
 * init must be called before generateKeyPair, which reads p and g from the stored parameters. Both
 * halves of the pair share that one parameter object.
 */
package ice.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * Generates a Diffie-Hellman key pair for the parameters given to init.
 */
public class DHKeyPairGenerator extends KeyPairGenerator {

    private DHParameterSpec params;

    public DHKeyPairGenerator() {
        super("DH");
    }

    public void init(DHParameterSpec params) {
        this.params = params;
    }

    public KeyPair generateKeyPair() {
        BigInteger p = params.getP();
        // x is uniform in [0, 2^(bitLength(p)-1)), so it stays below p; for a 1024-bit p it has at
        // most 1023 bits.
        BigInteger x = new BigInteger(p.bitLength() - 1, new SecureRandom());
        // The public half holds y = g^x mod p; DHKeyAgreement later raises a peer's y to the
        // private x.
        return new KeyPair(new DHPublicKey(params.getG().modPow(x, p), params), new Private(x, params));
    }

    /** The private value x. */
    static final class Private implements PrivateKey {
        /**
         * Package-visible so DHKeyAgreement can read x and p directly.
         */
        final BigInteger x;
        final DHParameterSpec params;

        Private(BigInteger x, DHParameterSpec params) {
            this.x = x;
            this.params = params;
        }

        public String getAlgorithm() {
            return "DH";
        }

        public String getFormat() {
            return "RAW";
        }

        public byte[] getEncoded() {
            return x.toByteArray();
        }
    }
}
