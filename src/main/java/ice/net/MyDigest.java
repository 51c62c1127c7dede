package ice.net;

/**
 * A message digest that shows its last digest in hex between '<' and '>' in toString().
 */
interface MyDigest {
    /**
     * Called on an instance, not statically, to get a digest for alg; it may throw anything.
     */
    MyDigest getInstance(String alg) throws Throwable;

    void update(byte b[]);

    byte[] digest();
}
