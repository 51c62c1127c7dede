/*
 * Maps an ASN.1 object identifier, given as an array of integer arcs, to a dotted string, a short
 * name and one of the numeric IDs below, through a fixed decision tree in parse. Identity rests on
 * the dotted string alone, so equals and hashCode ignore the name and ID. X509Certificate uses the
 * name both as the key for name attributes in X500Name and as the algorithm name handed to
 * Signature.getInstance in verify.
 */
package ice.cert;

import java.io.Serializable;

class OID implements Serializable {
    
    static final long serialVersionUID = -8846991373943335195L;
    
    //OID IDs
    public static final int UNKNOWN = 0;
    /**
     * Codes are grouped by range: 11 to 14 for the signature algorithms parse names, 21 to 23 for
     * key algorithms, 51 to 64 for name attributes, 91 and 92 for the Netscape types and 101 and
     * 102 for the PKCS7 content types; 0 marks any arcs parse does not recognize.
     */
    public static final int MD2_WITH_RSA_ENCRYPTION = 11;
    public static final int MD5_WITH_RSA_ENCRYPTION = 12;
    public static final int SHA1_WITH_RSA_ENCRYPTION = 13;
    public static final int ID_DSA_WITH_SHA1 = 14;
    public static final int RSA_ENCRYPTION = 21;
    public static final int ID_DSA = 22;
    public static final int DH_PUBLIC_NUMBER = 23;
    public static final int E = 51; //emailAddress
    public static final int CN = 52; //commonName
    public static final int SN = 53; //surName
    public static final int C = 54;  //countryName
    public static final int L = 55;  //localityName
    public static final int S = 56;  //stateOrProvinceName
    public static final int O = 57;  //organizationName
    public static final int OU = 58; //organizationalUnitName
    public static final int T = 59; //title
    public static final int N = 60; //name
    public static final int GN = 61; //givenName
    public static final int I = 62; //initials
    public static final int GQ = 63; //generationQualifier
    public static final int DN = 64; //dn qualifier
    //Netscape
    public static final int NETSCAPE_DATA_TYPE = 91;
    public static final int NETSCAPE_CERT_SEQUENCE = 92;
    //PKCS7
    public static final int PKCS7_DATA = 101;
    public static final int PKCS7_SIGNED_DATA = 102;
    
    //member variables
    
    public String oidString;
    /**
     * Short name from parse, or the same text as oidString when the arcs are not recognized.
     */
    public String oidName;
    public int oidID;
    
    // construction
    
    public static OID parse(int [] id){
        OID oid = new OID();
        int length = id.length;
        
        // At least one arc is required: an empty array makes id[0] throw
        // ArrayIndexOutOfBoundsException.
        oid.oidString = String.valueOf(id[0]);
        for(int i = 1; i < length; i++){
            oid.oidString = oid.oidString + "." + id[i];
        }
        
        // Each branch tests a prefix and checks length before every index it reads, so short
        // arrays fall through instead of throwing. Only a prefix is matched, so extra trailing
        // arcs are ignored: {2,5,4,3,9} is still named CN.
        if((length > 2) && (id[0] == 1) && (id[1] == 2) && (id[2] == 840)){
            // Under this prefix only a final 1 is known; any other seventh arc falls through to
            // the unknown case at the end.
            if((length > 5) && (id[3] == 113549) && (id[4] == 1) && (id[5] == 9)){
                if((length > 6) && (id[6] == 1)){
                    oid.oidName = "E";
                    oid.oidID = E;
                    return oid;
                }
            } else if((length > 5) && (id[3] == 113549) && (id[4] == 1) && (id[5] == 1)){
                // Example: {1,2,840,113549,1,1,5} passes the prefix tests, then id[6] is 5, so it
                // returns "SHA/RSA", ID 13 and string "1.2.840.113549.1.1.5". An id[6] of 3
                // matches none of these and ends as UNKNOWN.
                if((length > 6) && (id[6] == 1)){
                    oid.oidName = "RSA";
                    oid.oidID = RSA_ENCRYPTION;
                    return oid;
                } else if((length > 6) && (id[6] == 2)){
                    oid.oidName = "MD2/RSA";
                    oid.oidID = MD2_WITH_RSA_ENCRYPTION;
                    return oid;
                } else if((length > 6) && (id[6] == 4)){
                    oid.oidName = "MD5/RSA";
                    oid.oidID = MD5_WITH_RSA_ENCRYPTION;
                    return oid;
                } else if((length > 6) && (id[6] == 5)){
                    oid.oidName = "SHA/RSA";
                    oid.oidID = SHA1_WITH_RSA_ENCRYPTION;
                    return oid;
                }
            } else  if((length > 5) && (id[3] == 113549) && (id[4] == 1) && (id[5] == 7)){
                if((length > 6) && (id[6] == 1)){
                    oid.oidName = "data";
                    oid.oidID = PKCS7_DATA;
                    return oid;
                } else if((length > 6) && (id[6] == 2)){
                    oid.oidName = "signed data";
                    oid.oidID = PKCS7_SIGNED_DATA;
                    return oid;
                }
            } else  if((length > 4) && (id[3] == 10040) && (id[4] == 4)){
                // This branch reads id[5] after only five arcs, e.g. {1,2,840,10040,4,3} gives
                // SHA/DSA.
                if((length > 5) && (id[5] == 1)){
                    oid.oidName = "DSA";
                    oid.oidID = ID_DSA;
                    return oid;
                } else if((length > 5) && (id[5] == 3)){
                    oid.oidName = "SHA/DSA";
                    oid.oidID = ID_DSA_WITH_SHA1;
                    return oid;
                }
            } else  if((length > 5) && (id[3] == 10046) && (id[4] == 2) && (id[5] == 1)){
                oid.oidName = "DH";
                oid.oidID = DH_PUBLIC_NUMBER;
                return oid;
            }
        } else if((length > 2) && (id[0] == 2) && (id[1] == 5) && (id[2] == 4)){
            // Name attributes are picked by id[3] alone, e.g. {2,5,4,10} gives O.
            if((length > 3) && (id[3] == 3)){
                oid.oidName = "CN";
                oid.oidID = CN;
                return oid;
            } else if((length > 3) && (id[3] == 4)){
                oid.oidName = "SN";
                oid.oidID = SN;
                return oid;
            } else if((length > 3) && (id[3] == 6)){
                oid.oidName = "C";
                oid.oidID = C;
                return oid;
            } else if((length > 3) && (id[3] == 7)){
                oid.oidName = "L";
                oid.oidID = L;
                return oid;
            } else if((length > 3) && (id[3] == 8)){
                oid.oidName = "S";
                oid.oidID = S;
                return oid;
            } else if((length > 3) && (id[3] == 10)){
                oid.oidName = "O";
                oid.oidID = O;
                return oid;
            } else if((length > 3) && (id[3] == 11)){
                oid.oidName = "OU";
                oid.oidID = OU;
                return oid;
            } else if((length > 3) && (id[3] == 12)){
                oid.oidName = "T";
                oid.oidID = T;
                return oid;
            } else if((length > 3) && (id[3] == 41)){
                oid.oidName = "N";
                oid.oidID = N;
                return oid;
            } else if((length > 3) && (id[3] == 42)){
                oid.oidName = "GN";
                oid.oidID = GN;
                return oid;
            } else if((length > 3) && (id[3] == 43)){
                oid.oidName = "I";
                oid.oidID = I;
                return oid;
            } else if((length > 3) && (id[3] == 44)){
                oid.oidName = "GQ";
                oid.oidID = GQ;
                return oid;
            } else if((length > 3) && (id[3] == 46)){
                oid.oidName = "DN";
                oid.oidID = DN;
                return oid;
            }
        } else if((length > 4) && (id[0] == 2) && (id[1] == 16) && (id[2] == 840) && (id[3] == 1) && (id[4] == 113730)){
            // Here exact length matters: six arcs ending in 2 give the data type, while a seventh
            // arc must be 5; any other seventh arc is unknown.
            if((length > 5) && (id[5] == 2)){
                if(length == 6){
                    oid.oidName = "netscape-data-type";
                    oid.oidID = NETSCAPE_DATA_TYPE;
                    return oid;
                } else if((length > 6) && (id[6] == 5)){
                    oid.oidName = "netscape-cert-sequence";
                    oid.oidID = NETSCAPE_CERT_SEQUENCE;
                    return oid;
                }
            }
        }
        // Reached by every unmatched path, including those whose inner test failed after a
        // matching prefix.
        oid.oidName = oid.oidString;
        oid.oidID = UNKNOWN;
        return oid;
    }
    
    // Object
    
    public boolean equals(Object object){
        if(object == null) return false;
        if(object == this) return true;
        if(!(object instanceof OID)) return false;
        // Two OIDs built from the same arcs are equal whatever their name or ID; hashCode uses the
        // same string, so the two stay consistent.
        return oidString.equals(((OID)object).oidString);
    }
    
    public int hashCode(){
        return oidString.hashCode();
    }
    
    public String toString(){
        return getClass().getName() + "[" + oidName + " (" + oidString + ")]";
    }
    
}
