package ice.ssl;

import ice.cert.X509Certificate;

import java.security.PrivateKey;
import java.util.Vector;

/**
 * The client's certificate chains, each with the private key of its first certificate, to
 * answer a server that asks for a client certificate. SSLSocket activates the list installed
 * with setClientCertList; the first chain of the active list is sent.
 */
public class ClientCertificateList implements Cloneable {

    private static ClientCertificateList active;

    private Vector chains = new Vector();
    private Vector keys = new Vector();

    /**
     * Adds a chain, the client's own certificate first, with that certificate's private key.
     */
    public synchronized void addCertificate(X509Certificate[] chain, PrivateKey key) {
        // The array is copied, so later changes to the caller's array do not reach the list. The
        // certificates are shared.
        chains.addElement(chain.clone());
        keys.addElement(key);
    }

    synchronized void activate() {
        // active is guarded by the class lock, which the static methods also hold. The instance
        // lock is always taken first.
        synchronized (ClientCertificateList.class) {
            active = this;
        }
    }

    synchronized void deactivate() {
        synchronized (ClientCertificateList.class) {
            // Cleared only when this list is the active one, so deactivating an older list leaves
            // a newer one in place.
            if (active == this)
                active = null;
        }
    }

    /**
     * The chain to send to the given host: the first of the active list, or null.
     */
    static synchronized X509Certificate[] chooseChain(String host) {
        if (active == null || active.chains.isEmpty())
            return null;
        // The first chain added is the one always sent.
        return (X509Certificate[]) active.chains.elementAt(0);
    }

    /**
     * The private key added with the chain that chooseChain gave.
     */
    static synchronized PrivateKey getKey(X509Certificate[] chain) {
        // indexOf compares arrays by identity, so only the very array returned by chooseChain
        // finds its key.
        int i = active == null ? -1 : active.chains.indexOf(chain);
        return i < 0 ? null : (PrivateKey) active.keys.elementAt(i);
    }

    public synchronized Object clone() {
        try {
            ClientCertificateList copy = (ClientCertificateList) super.clone();
            // The vectors are copied, so adding to the clone leaves this list unchanged. Chains
            // and keys stay shared.
            copy.chains = (Vector) chains.clone();
            copy.keys = (Vector) keys.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new InternalError();
        }
    }
}
