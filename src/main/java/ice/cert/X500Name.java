/*
 * Holds a distinguished name as a table from attribute key to an array of values, each array in
 * the order its values were added. addElement is the only writer; getName, getElement and
 * getElementArray read the table, and equals and hashCode compare by its content. X509Certificate
 * fills it with the short names OID.parse gives, such as CN or O.
 */
package ice.cert;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each key's array is non-empty, since addElement always stores at least one value.
 */
public class X500Name implements Principal, Serializable {
    
    // Member variables
    
    private Hashtable names = new Hashtable();
    
    static final long serialVersionUID = -7294414188212032516L;
    
    // Object
    
    public boolean equals(Object object) {
        
        if(object == this){
            return true;
        }
        
        if(!(object instanceof Principal)){
            return false;
        } else if(!(object instanceof X500Name)){
            // A Principal of another class is compared by getName strings, whose key order follows
            // the table's enumeration.
            return getName().equals(((Principal)object).getName());
        } else {
            X500Name name = (X500Name)object;
            // Equal sizes plus every key of the other name matching here means the key sets agree;
            // within a key values must match position by position, so {"a","b"} and {"b","a"}
            // differ.
            if(name.names.size() != names.size()){
                return false;
            }
            boolean rc = true;
            for(Enumeration enumeration = name.names.keys(); (rc) && (enumeration.hasMoreElements());){
                Object key = enumeration.nextElement();
                String [] strings = (String[])name.names.get(key);
                String [] strings2 = (String[])names.get(key);
                if((strings == null) && (strings2 == null)){
                    continue;
                }
                if(((strings == null) && (strings2 != null)) || ((strings != null) && (strings2 == null))){
                    rc = false;
                    break;
                }
                if(strings.length != strings2.length){
                    rc = false;
                    break;
                }
                for(int i = 0; (rc) && (i < strings2.length); i++){
                    rc = strings[i].equals(strings2[i]);
                }
            }
            return rc;
        }
    }
    
    public String toString(){
        return getClass().getName() + "[" + getName() + "]";
    }
    
    public int hashCode() {
        // Built from the keys and their values, so that names equal by content hash alike
        // whatever order their keys were added in.
        int h = 0;
        for(Enumeration enumeration = names.keys(); enumeration.hasMoreElements();){
            Object key = enumeration.nextElement();
            h += key.hashCode() ^ java.util.Arrays.hashCode((String[])names.get(key));
        }
        return h;
    }
    
    // Principal
    
    public String getName() {
        // Each value gives its own pair, e.g. CN holding {"x","y"} gives "CN=x CN=y"; key order
        // follows Hashtable enumeration, not insertion. The leading space is cut off and an empty
        // name gives "".
        StringBuffer buffer = new StringBuffer();
        for(Enumeration enumeration = names.keys(); enumeration.hasMoreElements();){
            String key = (String)enumeration.nextElement();
            String [] values = (String[])names.get(key);
            for(int i = 0; i < values.length; i++){
                buffer.append(" " + key + "=" + values[i]);
            }
        }
        if (buffer.length() == 0) {
            return "";
        } else {
            return buffer.toString().substring(1);
        }
    }
    
    // New interface
    
    public void addElement(String key, String value) {
        // Grows the array by one with a copy, so repeated values are kept in add order.
        String [] strings = (String[])names.get(key);
        if(strings == null){
            strings = new String[1];
            strings[0] = value;
        } else {
            String [] strings2 = new String[strings.length + 1];
            System.arraycopy(strings, 0, strings2, 0, strings.length);
            strings2[strings.length] = value;
            strings = strings2;
        }
        names.put(key, strings);
    }
    
    public String getElement(String key) {
        // Joins the values with "; ", e.g. {"a", "b"} gives "a; b". A key never added gives "".
        StringBuffer buffer = new StringBuffer();
        String [] strings = (String[])names.get(key);
        for(int i = 0; (strings != null) && (i < strings.length); i++){
            buffer.append("; " + strings[i]);
        }
        if(buffer.length() == 0){
            return "";
        } else {
            return buffer.toString().substring(2);
        }
    }
    
    public String [] getElementArray(String key){
        // Returns the stored array, or null for an unknown key; writing into it changes this name.
        return (String[])names.get(key);
    }
    
    public Enumeration getAllElements() {
        return names.keys();
    }
    
}
