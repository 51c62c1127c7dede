/*
 * Holds the credentials and challenge details for one protected location and turns them into an
 * Authorization header value. AuthenticationManager creates it from a server challenge and sets
 * realm, type, nonce and request method; the user name and password come in through the setters
 * before getAuthString is called. Type 0 gives Basic, and type 1 gives Digest, whose response is
 * built from three MD5 hashes. The class is Serializable so the manager can save and restore its
 * tables, but digestEnabled is transient and must be set again after reading.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;

public class Authentication
implements Serializable {
    /**
     * 0 means Basic and 1 means Digest; setType maps any other value to 0.
     */
    private int type;
    /**
     * Transient, so default deserialization leaves this false whatever the initializer says, until
     * setDigestEnabled runs.
     */
    private transient boolean digestEnabled = true;
    private String realm;
    private URL location;
    private String nonce;
    private boolean isConfirmed;
    private String userName;
    private String password;
    /**
     * Set by the manager when a Digest challenge arrives but no MD5 digest could be created.
     */
    private boolean giveUpNow = false;
    private String method;
    private boolean isProxyAuth = false;

    public Authentication(URL url) {
        this.location = url;
    }

    protected void setDigestEnabled(boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    public boolean isConfirmed() {
        return this.isConfirmed;
    }

    public void setConfirmed(boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public void setIsProxyAuth(boolean isProxyAuth) {
        this.isProxyAuth = isProxyAuth;
    }

    public boolean isProxyAuth() {
        return this.isProxyAuth;
    }

    public String getAuthString() {
        if (this.type == 0) {
            // Basic sends user:password encoded by Htuu.encode.
            return "Basic " + Htuu.encode(this.userName + ":" + this.password);
        }
        if (!this.digestEnabled) {
            return "Digest disabled";
        }
        // For Digest, HA1 hashes user:realm:password, HA2 hashes method:path, and the response
        // hashes HA1:nonce:HA2. For example, user bob, realm Intranet, method GET and path /a give
        // "bob:Intranet:pw" and "GET:/a".
        String a1 = this.userName + ":" + this.realm + ":" + this.password;
        String a2 = this.method + ":" + this.location.getFile();
        MyDigest a1Digest = null;
        MyDigest a2Digest = null;
        MyDigest responseDigest = null;
        try {
            // Three separate digest objects are made by reflection on ice.net.MyMessageDigest, one
            // per hash, and getInstance("MD5") on each gives the one actually used.
            Class<?> clazz = Class.forName("ice.net.MyMessageDigest");
            a1Digest = (MyDigest)clazz.newInstance();
            a2Digest = (MyDigest)clazz.newInstance();
            responseDigest = (MyDigest)clazz.newInstance();
            a1Digest = a1Digest.getInstance("MD5");
            a2Digest = a2Digest.getInstance("MD5");
            responseDigest = responseDigest.getInstance("MD5");
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        a1Digest.update(a1.getBytes());
        a2Digest.update(a2.getBytes());
        a1Digest.digest();
        a2Digest.digest();
        // Each hash's text is taken from between the angle brackets of the digest's toString
        // output.
        String ha1 = this.stripAngleBrackets(a1Digest.toString());
        String ha2 = this.stripAngleBrackets(a2Digest.toString());
        responseDigest.update((ha1 + ":" + this.nonce + ":" + ha2).getBytes());
        responseDigest.digest();
        String response = this.stripAngleBrackets(responseDigest.toString());
        return "Digest realm=\"" + this.realm + "\",username=\"" + this.userName + "\",uri=\"" + this.location.getFile() + "\",nonce=\"" + this.nonce + "\",response=\"" + response + "\"";
    }

    private String stripAngleBrackets(String text) {
        // Takes the characters between the first '<' and the first '>'; e.g. "x<ab>" gives "ab".
        return text.substring(text.indexOf("<") + 1, text.indexOf(">"));
    }

    public String getType() {
        if (this.type == 0) {
            return "Basic";
        }
        return "Digest";
    }

    public String getLocation() {
        return this.location.toString();
    }

    public String getRealm() {
        return this.realm;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    protected String getNonce() {
        if (this.nonce == null) {
            return "";
        }
        return this.nonce;
    }

    protected String getMethod() {
        return this.method;
    }

    public boolean giveUp() {
        return this.giveUpNow;
    }

    public void setGiveUp(boolean giveUpNow) {
        this.giveUpNow = giveUpNow;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    protected void setType(int type) {
        // Out-of-range types fall back to 0, Basic; e.g. 5 or -1 both store 0.
        if (type > 1) {
            type = 0;
        }
        if (type < 0) {
            type = 0;
        }
        this.type = type;
    }

    protected void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String toString() {
        return "Authentication " + this.realm + " " + this.location + " " + this.userName;
    }
}
