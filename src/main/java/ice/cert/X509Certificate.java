/*
 * Wraps one X.509 certificate: getInstance lets the JDK's CertificateFactory parse the DER bytes,
 * then copies each field here, turning the signature algorithm into an OID and both names into
 * X500Name through its own DER walk. After that the object only reads its fields: verify checks
 * the stored signature over the stored to-be-signed bytes, and the save methods write the stored
 * encoding as DER, as Base64 text, or inside a PKCS #7 SignedData. Equality and hashing use the
 * encoded bytes.
 */
package ice.cert;

import cryptix.provider.rsa.CryptixRSAPublicKeyPatch;
import cryptix.provider.rsa.RawRSAPublicKey;
import ice.cryptix.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class X509Certificate implements Serializable {
    
    static final long serialVersionUID = 4460491224171687916L;
    /**
     * Filled only by getInstance; getters return these references directly, so changing a returned
     * array or Date changes this certificate.
     */
    X500Name issuerDN;
    boolean[] issuerUniqueID;
    Date notAfter;
    Date notBefore;
    BigInteger serialNumber;
    OID sigOID;
    byte[] sigAlgParams;
    byte[] signature;
    X500Name subjectDN;
    boolean[] subjectUniqueID;
    byte[] tbsCertificate;
    int version;
    byte[] encoded;
    PublicKey publicKey;
    
    // Construction
    
    X509Certificate(){
    }

    /**
     * Decodes the certificate that starts the DER bytes given; bytes after it are ignored. The JDK
     * parses the structure. An RSA key is kept as a Cryptix key, which Cryptix's signatures and the
     * JDK's RSA cipher both take.
     */
    public static X509Certificate getInstance(byte[] der) throws CertificateException {
        java.security.cert.X509Certificate jdk;
        X509Certificate cert = new X509Certificate();
        try {
            jdk = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            cert.tbsCertificate = jdk.getTBSCertificate();
            cert.encoded = jdk.getEncoded();
        } catch(java.security.cert.CertificateException e){
            // Later lines run only after a successful parse; the JDK exception becomes this
            // package's CertificateException carrying only its message.
            throw new CertificateException(e.getMessage());
        }
        cert.version = jdk.getVersion();
        cert.serialNumber = jdk.getSerialNumber();
        // The dotted string is split into int arcs, e.g. "1.2.840.113549.1.1.5" gives SHA/RSA,
        // while "1.2.840.113549.1.1.11" matches no branch and keeps the dotted string as its name.
        // An arc above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        String[] arcs = jdk.getSigAlgOID().split("\\.");
        int[] id = new int[arcs.length];
        for(int i = 0; i < arcs.length; i++){
            id[i] = Integer.parseInt(arcs[i]);
        }
        cert.sigOID = OID.parse(id);
        cert.sigAlgParams = jdk.getSigAlgParams();
        cert.signature = jdk.getSignature();
        // Names come from the principals' DER encodings, walked by name below, so keys are the
        // names OID.parse gives.
        cert.issuerDN = name(jdk.getIssuerX500Principal().getEncoded());
        cert.subjectDN = name(jdk.getSubjectX500Principal().getEncoded());
        cert.issuerUniqueID = jdk.getIssuerUniqueID();
        cert.subjectUniqueID = jdk.getSubjectUniqueID();
        cert.notBefore = jdk.getNotBefore();
        cert.notAfter = jdk.getNotAfter();
        cert.publicKey = jdk.getPublicKey();
        if(cert.publicKey instanceof RSAPublicKey){
            RSAPublicKey key = (RSAPublicKey)cert.publicKey;
            cert.publicKey = new CryptixRSAPublicKeyPatch(new RawRSAPublicKey(key.getModulus(), key.getPublicExponent()));
        }
        return cert;
    }

    /**
     * Reads a Name, a sequence of sets of (OID, value) pairs, keyed by the OID names.
     */
    private static X500Name name(byte[] der) {
        X500Name name = new X500Name();
        int[] sequence = DERUtil.header(der, 0);
        // Each DERUtil.header result is used as tag, content offset and content length; both loops
        // step past the element just read by adding offset and length, stopping at the end of the
        // enclosing content.
        for(int set = sequence[1]; set < sequence[1] + sequence[2];){
            int[] rdn = DERUtil.header(der, set);
            for(int pair = rdn[1]; pair < rdn[1] + rdn[2];){
                int[] attribute = DERUtil.header(der, pair);
                int[] oid = DERUtil.header(der, attribute[1]);
                int[] value = DERUtil.header(der, oid[1] + oid[2]);
                // Tags 0x0C, 0x1E and 0x1C are UTF8String, BMPString and UniversalString; other
                // string types, such as PrintableString or IA5String, are read as ISO-8859-1.
                String charset = value[0] == 0x0C ? "UTF-8" : value[0] == 0x1E ? "UTF-16BE"
                        : value[0] == 0x1C ? "UTF-32BE" : "ISO-8859-1";
                // Every attribute of a multi-valued set and every repeated type is added under its
                // key in encoding order, e.g. two OU attributes give OU both values; unknown types
                // are keyed by their dotted string.
                name.addElement(OID.parse(DERUtil.decodeOID(der, oid[1], oid[2])).oidName,
                        new String(der, value[1], value[2], java.nio.charset.Charset.forName(charset)));
                pair = attribute[1] + attribute[2];
            }
            set = rdn[1] + rdn[2];
        }
        return name;
    }
    
    // Documented public interface
    
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        Date date = new Date();
        // Both bounds are inclusive, since before and after are strict: a date equal to notBefore
        // or notAfter passes.
        if(date.before(notBefore)){
            throw new CertificateNotYetValidException("Certificate not valid before " + notBefore);
        }
        if(date.after(notAfter)){
            throw new CertificateExpiredException("Certificate not valid after " + notAfter);
        }
    }
    
    /**
     * Same inclusive test as above, against the given date instead of now.
     */
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if(date.before(notBefore)){
            throw new CertificateNotYetValidException("Certificate not valid before " + notBefore);
        }
        if(date.after(notAfter)){
            throw new CertificateExpiredException("Certificate not valid after " + notAfter);
        }
    }
    
    public int getBasicConstraints() {
        return -1;
    }
    
    public Principal getIssuerDN(){
        return issuerDN;
    }
    
    public boolean [] getIssuerUniqueID(){
        return issuerUniqueID;
    }
    
    public boolean [] getKeyUsage(){
        return null;
    }
    
    public Date getNotAfter(){
        return notAfter;
    }
    
    public Date getNotBefore(){
        return notBefore;
    }
    
    public BigInteger getSerialNumber(){
        return serialNumber;
    }
    
    public String getSigAlgName(){
        return sigOID.oidName;
    }
    
    public String getSigAlgOID(){
        return sigOID.oidString;
    }
    
    public byte [] getSigAlgParams(){
        return sigAlgParams;
    }
    
    public byte [] getSignature(){
        return signature;
    }
    
    public Principal getSubjectDN(){
        return subjectDN;
    }
    
    public boolean [] getSubjectUniqueID(){
        return subjectUniqueID;
    }
    
    public byte [] getTBSCertificate() throws CertificateEncodingException {
        return tbsCertificate;
    }
    
    public int getVersion(){
        return version;
    }
    
    public byte [] getEncoded() throws CertificateEncodingException {
        return encoded;
    }
    
    public PublicKey getPublicKey() {
        return publicKey;
    }
    
    public void verify(PublicKey publickey) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(publickey, null);
    }
    
    public void verify(PublicKey publickey, String provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        Signature signature;
        // The algorithm name is the OID's short name, such as "SHA/RSA", so a provider must
        // register that name or getInstance throws NoSuchAlgorithmException; a null provider uses
        // the default provider search.
        if(provider != null){
            signature = Signature.getInstance(sigOID.oidName, provider);
        } else {
            signature = Signature.getInstance(sigOID.oidName);
        }
        signature.initVerify(publickey);
        signature.update(tbsCertificate);
        if(!signature.verify(this.signature)){
            throw new SignatureException("the signature is not valid");
        }
    }
    
    // Undocumented public interface
    
    public void save(OutputStream outputstream) throws IOException {
        outputstream.write(encoded);
    }
    
    public void saveAsText(OutputStream outputstream) throws IOException {
        // Header and footer end with CR LF; the whole DER encoding goes through the encoder in one
        // call.
        outputstream.write(Base64.isoLatin1ToByteArray("-----BEGIN CERTIFICATE-----\r\n"));
        outputstream.write(Base64.encodeAsByteArray(encoded));
        outputstream.write(Base64.isoLatin1ToByteArray("-----END CERTIFICATE-----\r\n"));
    }
    
    // Writes the chain as a PKCS #7 SignedData structure
    public static void saveChain(X509Certificate [] x509certificates, OutputStream outputstream) throws IOException {
        byte[][] signedData;
        // SignedData fields are version, digest algorithms, content info, certificates, signer
        // infos. With certificates there are five and the certificates sit in an implicit [0];
        // with an empty array that field is left out, so signer infos moves to index 3.
        if(x509certificates.length != 0){
            signedData = new byte[5][];
            signedData[4] = DERUtil.encodeSet(new byte[0][0]);
            byte[][] certs = new byte[x509certificates.length][];
            for(int i = 0; i < x509certificates.length; i++){
                certs[i] = x509certificates[i].encoded;
            }
            signedData[3] = DERUtil.encodeImplicit(0, DERUtil.encodeSequence(certs));
        } else {
            signedData = new byte[4][];
            signedData[3] = DERUtil.encodeSet(new byte[0][0]);
        }
        // The content info holds only the identifier OID.parse names "data", with no content;
        // digest algorithms and signer infos are empty sets.
        signedData[2] = DERUtil.encodeSequence(new byte[][] { DERUtil.encodeOID("1.2.840.113549.1.7.1")});
        signedData[1] = DERUtil.encodeSet(new byte[0][0]);
        signedData[0] = DERUtil.encodeInteger(1);
        byte[][] value = new byte[2][];
        // The SignedData is wrapped as the content of an outer sequence whose type is the
        // identifier OID.parse names "signed data".
        value[1] = DERUtil.encode(2, 0, true, DERUtil.encodeSequence(signedData));
        value[0] = DERUtil.encodeOID("1.2.840.113549.1.7.2");
        outputstream.write(DERUtil.encodeSequence(value));
    }
    
    public static void saveChainAsText(X509Certificate [] x509certificates, OutputStream outputstream) throws IOException {
        outputstream.write("-----BEGIN PKCS #7 SIGNED DATA-----\r\n".getBytes());
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        saveChain(x509certificates, bytearrayoutputstream);
        outputstream.write(Base64.encodeAsByteArray(bytearrayoutputstream.toByteArray()));
        bytearrayoutputstream.close();
        outputstream.write("-----END PKCS #7 SIGNED DATA-----\r\n".getBytes());
    }
    
    public String getType() {
        return "X.509";
    }
    
    public boolean equals(Object object) {
        if(this == object){
            return true;
        }
        if(!(object instanceof X509Certificate)){
            return false;
        } else {
            // Byte-by-byte comparison, so objects from the same DER bytes are equal whatever their
            // other fields hold.
            byte[] other = ((X509Certificate)object).encoded;
            if(encoded.length != other.length){
                return false;
            }
            for(int i = 0; i < encoded.length; i++){
                if(encoded[i] != other[i]){
                    return false;
                }
            }
            return true;
        }
    }
    
    public int hashCode() {
        int i = 0;
        try {
            byte encodedBytes[] = getEncoded();
            // Sums each byte times its index from index 1, so byte 0 never counts; bytes are
            // signed, e.g. {0x30, 0x82, 0x01} gives (-126)*1 + 1*2 = -124. Equal encodings give
            // equal sums, matching equals.
            for(int j = 1; j < encodedBytes.length; j++){
                i += encodedBytes[j] * j;
            }
            return i;
        } catch(CertificateException e){
            // getEncoded declares this exception; if thrown, the sum so far is returned.
            return i;
        }
    }
    
    public String toString() {
        // Array fields print through Object.toString, as type and hash code, not their contents.
        return getClass().getName() + "[" + "\n\tissuerDN " + issuerDN + "\n\tissuerUniqueID " + issuerUniqueID + "\n\tnotAfter " + notAfter + "\n\tnotBefore " + notBefore + "\n\tserialNumber " + serialNumber + "\n\tsigOID " + sigOID + "\n\tsigAlgParams " + sigAlgParams + "\n\tsignature " + signature + "\n\tsubjectDN " + subjectDN + "\n\tsubjectUniqueID " + subjectUniqueID + "\n\ttbsCertificate " + tbsCertificate + "\n\tversion " + version + "\n\tencoded " + encoded + "\n\tpublicKey " + publicKey + "\n]";
    }
    
}
