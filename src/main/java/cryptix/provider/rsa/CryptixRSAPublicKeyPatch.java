package cryptix.provider.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * A Cryptix raw RSA public key that is also a java.security.interfaces.RSAPublicKey, so that both
 * Cryptix's signatures and the JDK's RSA cipher take it.
 */
public class CryptixRSAPublicKeyPatch extends RawRSAPublicKey implements RSAPublicKey {

    public CryptixRSAPublicKeyPatch(RawRSAPublicKey key) {
        super(key.getModulus(), key.getExponent());
    }

    /**
     * RSAPublicKey's name for the exponent that the raw Cryptix key returns from getExponent.
     */
    public BigInteger getPublicExponent() {
        return getExponent();
    }
}
