package ice.crypto;

import java.math.BigInteger;

/**
 * Diffie-Hellman parameters: the prime modulus p and the base g.
 */
public class DHParameterSpec {

    private BigInteger p;
    private BigInteger g;

    /**
     * Both values are kept as given. The key generator and the agreement read them unchanged.
     */
    public DHParameterSpec(BigInteger p, BigInteger g) {
        this.p = p;
        this.g = g;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getG() {
        return g;
    }

    /**
     * The size of the private value in bits; 0 leaves it free.
     */
    public int getL() {
        return 0;
    }
}
