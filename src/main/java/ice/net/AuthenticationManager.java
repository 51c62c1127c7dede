package ice.net;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthenticationManager {
    private Hashtable locationToRealm = new Hashtable();
    private Hashtable realmToAuthentication = new Hashtable();
    private Vector listeners = new Vector();
    private static boolean digestSupported = false;

    static {
        try {
            Class<?> clazz = Class.forName("ice.net.MyMessageDigest");
            Object object = clazz.newInstance();
            ((MyDigest)object).getInstance("MD5");
            digestSupported = true;
        }
        catch (Throwable throwable) {
            // empty catch block
        }
    }

    public void removeAllAuthentications() {
        this.locationToRealm.clear();
        this.realmToAuthentication.clear();
    }

    public Enumeration elements() {
        return this.realmToAuthentication.elements();
    }

    public Authentication[] getAllAuthentications() {
        Authentication[] arrauthentication = new Authentication[this.realmToAuthentication.size()];
        int n = 0;
        Enumeration enumeration = this.realmToAuthentication.elements();
        while (enumeration.hasMoreElements()) {
            arrauthentication[n] = (Authentication)enumeration.nextElement();
            ++n;
        }
        return arrauthentication;
    }

    public void setAuthentication(Authentication authentication2) {
        if (authentication2.getLocation() == null || authentication2.getRealm() == null) {
            return;
        }
        this.locationToRealm.put(authentication2.getLocation(), authentication2.getRealm());
        this.realmToAuthentication.put(authentication2.getRealm(), authentication2);
    }

    public synchronized void removeAuthentication(Authentication authentication2) {
        this.realmToAuthentication.remove(authentication2.getRealm());
        this.locationToRealm.remove(authentication2.getLocation());
    }

    public void removeAuthentication(String string) {
        this.realmToAuthentication.remove(string);
    }

    public Authentication getAuthentication(String string) {
        return (Authentication)this.realmToAuthentication.get(string);
    }

    public synchronized Authentication applyAuthentication(URL uRL, URLConnection uRLConnection) {
        Authentication authentication = null;
        String string = (String)this.locationToRealm.get(AuthenticationManager.locationKey(uRL));
        if (string != null) {
            authentication = (Authentication)this.realmToAuthentication.get(string);
        }
        if (authentication != null) {
            return authentication;
        }
        return null;
    }

    public synchronized Authentication extractAuthentication(URL uRL, URLConnection uRLConnection) {
        String string;
        Authentication authentication;
        Authentication authentication2 = null;
        authentication = null;
        boolean isProxy = false;
        if (!this.locationToRealm.containsKey(AuthenticationManager.locationKey(uRL))) {
            string = uRLConnection.getHeaderField("WWW-Authenticate");
            if (string != null && string.toLowerCase().indexOf("realm", 0) == -1) {
                String string3 = "";
                int n = 0;
                while (string3 != null) {
                    string3 = uRLConnection.getHeaderField(n);
                    if (string3 != null) {
                        ++n;
                    }
                }
                for (int i = 0; i < n; ++i) {
                    string3 = uRLConnection.getHeaderField(i).toLowerCase();
                    if (string3.indexOf("realm", 0) == -1) continue;
                    string = string3;
                    i = n;
                }
            }
            if (string == null) {
                string = uRLConnection.getHeaderField("proxy-authenticate");
                if (string != null && "NTLM".equalsIgnoreCase(string)) {
                    String string4 = "";
                    int n = 0;
                    while (string4 != null) {
                        string4 = uRLConnection.getHeaderField(n);
                        if (string4 != null) {
                            ++n;
                        }
                    }
                    for (int i = 0; i < n; ++i) {
                        if (!uRLConnection.getHeaderFieldKey(i).equalsIgnoreCase("proxy-authenticate") || "NTLM".equalsIgnoreCase(uRLConnection.getHeaderField(i))) continue;
                        string = uRLConnection.getHeaderField(i);
                        break;
                    }
                }
                if (string != null) {
                    isProxy = true;
                }
            }
            String string5 = null;
            String string6 = string.toLowerCase();
            int n = string6.indexOf("basic");
            int n2 = 0;
            if (n == -1) {
                n2 = 1;
                int n3 = string.indexOf("nonce");
                if (n3 > 0) {
                    int n4 = string.indexOf("\"", n3);
                    int n5 = string.indexOf("\"", n4 + 1);
                    try {
                        string5 = new String(string.substring(n4 + 1, n5));
                    }
                    catch (Throwable throwable) {}
                }
            }
            if ((n = string6.indexOf("realm", 0)) != -1) {
                n = string6.indexOf("realm", 0);
                n = n + "realm".length();
            }
            int n6 = string.indexOf("\"", n);
            int n7 = string.indexOf("\"", n6 + 1);
            String string7 = string.substring(n6 + 1, n7);
            authentication = (Authentication)this.realmToAuthentication.get(string7);
            if (authentication != null) {
                return authentication;
            }
            authentication2 = new Authentication(uRL);
            authentication2.setIsProxyAuth(isProxy);
            authentication2.setDigestEnabled(digestSupported);
            authentication2.setRealm(string7);
            authentication2.setType(n2);
            if (n2 != 1 || digestSupported) {
                AuthenticationEvent authenticationEvent = new AuthenticationEvent(1, authentication2, this);
                int n8 = this.listeners.size();
                for (int i = 0; i < n8; ++i) {
                    AuthenticationListener authenticationListener = (AuthenticationListener)this.listeners.elementAt(i);
                    authenticationListener.onAuthenticationEvent(authenticationEvent);
                }
            }
            if (n2 == 1 && !digestSupported) {
                authentication2.setGiveUp(true);
            }
            if (n2 == 1) {
                authentication2.setNonce(string5);
                authentication2.setMethod(((java.net.HttpURLConnection)uRLConnection).getRequestMethod());
            }
            this.locationToRealm.put(authentication2.getLocation(), authentication2.getRealm());
            this.realmToAuthentication.put(authentication2.getRealm(), authentication2);
        } else {
            string = (String)this.locationToRealm.get(AuthenticationManager.locationKey(uRL));
            authentication2 = (Authentication)this.realmToAuthentication.get(string);
        }
        if (authentication2 != null) {
            return authentication2;
        }
        return null;
    }

    public void acknowledgeAuthentication(Authentication authentication2) {
        this.locationToRealm.put(authentication2.getLocation(), authentication2.getRealm());
        this.realmToAuthentication.put(authentication2.getRealm(), authentication2);
    }

    public void removeBadAuthentication(Authentication authentication2) {
        if (authentication2 == null) {
            return;
        }
        if (authentication2.giveUp()) {
            return;
        }
        if (this.realmToAuthentication.containsKey(authentication2.getRealm())) {
            this.realmToAuthentication.remove(authentication2.getRealm());
        }
        if (this.locationToRealm.containsKey(authentication2.getLocation())) {
            this.locationToRealm.remove(authentication2.getLocation());
        }
    }

    public synchronized void writeAuthentications(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(this.locationToRealm);
        objectOutput.writeObject(this.realmToAuthentication);
    }

    public synchronized void readAuthentications(ObjectInput objectInput) {
        try {
            this.locationToRealm = (Hashtable)objectInput.readObject();
            this.realmToAuthentication = (Hashtable)objectInput.readObject();
            // digestEnabled is transient: set it again as extractAuthentication does
            Enumeration enumeration = this.realmToAuthentication.elements();
            while (enumeration.hasMoreElements()) {
                ((Authentication)enumeration.nextElement()).setDigestEnabled(digestSupported);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    private static String locationKey(URL uRL) {
        String string = uRL.toExternalForm();
        int n = string.indexOf(63);
        if (n > 0) {
            string = string.substring(0, n);
        }
        if ((n = string.indexOf(35)) > 0) {
            string = string.substring(0, n);
        }
        return string;
    }

    public void addAuthenticationListener(AuthenticationListener authenticationListener) {
        if (authenticationListener != null) {
            this.listeners.addElement(authenticationListener);
        }
    }

    public void removeAuthenticationListener(AuthenticationListener authenticationListener) {
        if (authenticationListener != null) {
            this.listeners.removeElement(authenticationListener);
        }
    }

    public void removeAllAuthenticationListeners() {
        this.listeners.removeAllElements();
    }
}
