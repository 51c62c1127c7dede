/*
 * Key holding an algorithm name and raw bytes; the constructor copies its array, but getEncoded
 * hands back the stored array itself.
 */
package ice.ssl;

import java.security.Key;

final class SimpleKey implements Key {

  private String algorithm;
  private byte[] encoded;

  public SimpleKey(String algorithm, byte[] encoded) {
    this.algorithm=algorithm;
    this.encoded = new byte[encoded.length];
    System.arraycopy(encoded, 0, this.encoded, 0, encoded.length);
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public byte[] getEncoded() {
    return encoded;
  }

  public String getFormat() {
    return "Raw";
  }
}
