/*
 * Every operation delegates to a JDK JKS store. Certificates are converted between this product's
 * X509Certificate and the JDK's by re-encoding the DER bytes. JDK failures become this package's
 * KeyStoreException with only the message kept. The store must be loaded before use, with a null
 * stream for a new one.
 */
package ice.crypto;

import ice.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * Certificates under aliases, kept in a JDK key store of type JKS, so that a saved list is a file
 * that keytool reads.
 */
public class KeyStore implements Cloneable {

    private java.security.KeyStore store;

    public KeyStore() {
        try {
            store = java.security.KeyStore.getInstance("JKS");
        } catch (java.security.KeyStoreException e) {
            // The constructor declares no checked exception, so a missing JKS type surfaces as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null stream gives an empty store.
     */
    public void load(InputStream in, char[] password) throws IOException, KeyStoreException {
        try {
            store.load(in, password);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public void store(OutputStream out, char[] password) throws IOException, KeyStoreException {
        try {
            store.store(out, password);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public void setCertificateEntry(String alias, X509Certificate certificate) throws KeyStoreException {
        try {
            // Encodes the product certificate and parses it with the JDK X.509 factory; a
            // certificate entry already under the alias is replaced.
            store.setCertificateEntry(alias, CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.getEncoded())));
        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        try {
            store.deleteEntry(alias);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    public Enumeration aliases() throws KeyStoreException {
        try {
            return store.aliases();
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /**
     * Returns null for an unknown alias.
     */
    public X509Certificate getCertificate(String alias) throws KeyStoreException {
        try {
            java.security.cert.Certificate certificate = store.getCertificate(alias);
            // Re-parses the JDK certificate's DER with the product's decoder.
            return certificate == null ? null : X509Certificate.getInstance(certificate.getEncoded());
        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /**
     * A store of its own holding the same entries.
     */
    public Object clone() {
        KeyStore copy = new KeyStore();
        try {
            // A fresh JDK store is unloaded; load(null, null) makes it empty and usable.
            copy.store.load(null, null);
            for (Enumeration e = store.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                // Copies each alias as a certificate entry.
                copy.store.setCertificateEntry(alias, store.getCertificate(alias));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
