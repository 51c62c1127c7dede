/*
 * One agreement runs in three calls. engineInit stores our private key, engineDoPhase stores the
 * peer's y, and engineGenerateSecret combines the two, so both earlier calls must come first. The
 * modulus p is taken from the private key's own parameters.
 */
package ice.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * Agrees the Diffie-Hellman secret y^x mod p from an own private key and the peer's public key.
 */
public class DHKeyAgreement {

    private DHKeyPairGenerator.Private privateKey;
    private BigInteger peerY;

    public void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof DHKeyPairGenerator.Private))
            throw new InvalidKeyException("Not a Diffie-Hellman private key");
        privateKey = (DHKeyPairGenerator.Private) key;
    }

    public Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        if (!(key instanceof DHPublicKey))
            throw new InvalidKeyException("Not a Diffie-Hellman public key");
        peerY = ((DHPublicKey) key).getY();
        return null;
    }

    /**
     * The secret without leading zero bytes.
     */
    public byte[] engineGenerateSecret() {
        // BigInteger.toByteArray may prepend a zero sign byte when the top bit is set; the loop
        // below strips leading zeros.
        byte[] secret = peerY.modPow(privateKey.x, privateKey.params.getP()).toByteArray();
        int zeros = 0;
        // Stops one byte short of the end, so a zero secret still yields a single byte.
        while (zeros < secret.length - 1 && secret[zeros] == 0)
            zeros++;
        byte[] result = new byte[secret.length - zeros];
        System.arraycopy(secret, zeros, result, 0, result.length);
        return result;
    }
}
