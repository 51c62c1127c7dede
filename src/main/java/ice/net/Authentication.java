package ice.net;

import java.io.Serializable;
import java.net.URL;

public class Authentication
implements Serializable {
    private int type;
    private transient boolean digestEnabled = true;
    private String realm;
    private URL location;
    private String nonce;
    private boolean isConfirmed;
    private String userName;
    private String password;
    private boolean giveUpNow = false;
    private String method;
    private boolean isProxyAuth = false;

    public Authentication(URL uRL) {
        this.location = uRL;
    }

    protected void setDigestEnabled(boolean bl) {
        this.digestEnabled = bl;
    }

    public boolean isConfirmed() {
        return this.isConfirmed;
    }

    public void setConfirmed(boolean bl) {
        this.isConfirmed = bl;
    }

    public void setIsProxyAuth(boolean bl) {
        this.isProxyAuth = bl;
    }

    public boolean isProxyAuth() {
        return this.isProxyAuth;
    }

    public String getAuthString() {
        if (this.type == 0) {
            return new StringBuffer("Basic ").append(Htuu.encode(new StringBuffer(String.valueOf(this.userName)).append(":").append(this.password).toString())).toString();
        }
        if (!this.digestEnabled) {
            return "Digest disabled";
        }
        String string = new String(new StringBuffer(String.valueOf(this.userName)).append(":").append(this.realm).append(":").append(this.password).toString());
        String string2 = new String(new StringBuffer(String.valueOf(this.method)).append(":").append(this.location.getFile()).toString());
        MyDigest myDigest = null;
        MyDigest myDigest2 = null;
        MyDigest myDigest3 = null;
        try {
            Class<?> clazz = Class.forName("ice.net.MyMessageDigest");
            Object object2 = clazz.newInstance();
            Object object3 = clazz.newInstance();
            Object object4 = clazz.newInstance();
            myDigest = (MyDigest)object2;
            myDigest2 = (MyDigest)object3;
            myDigest3 = (MyDigest)object4;
            myDigest = myDigest.getInstance("MD5");
            myDigest2 = myDigest2.getInstance("MD5");
            myDigest3 = myDigest3.getInstance("MD5");
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        myDigest.update(string.getBytes());
        myDigest2.update(string2.getBytes());
        myDigest.digest();
        myDigest2.digest();
        String string3 = this.stripAngleBrackets(myDigest.toString());
        String string4 = this.stripAngleBrackets(myDigest2.toString());
        myDigest3.update(new String(new StringBuffer(String.valueOf(string3)).append(":").append(this.nonce).append(":").append(string4).toString()).getBytes());
        myDigest3.digest();
        String string5 = this.stripAngleBrackets(myDigest3.toString());
        return new String(new StringBuffer("Digest realm=\"").append(this.realm).append("\",username=\"").append(this.userName).append("\",uri=\"").append(this.location.getFile()).append("\",nonce=\"").append(this.nonce).append("\",response=\"").append(string5).append("\"").toString());
    }

    private String stripAngleBrackets(String string) {
        return string.substring(string.indexOf("<") + 1, string.indexOf(">"));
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

    public void setGiveUp(boolean bl) {
        this.giveUpNow = bl;
    }

    public void setRealm(String string) {
        this.realm = string;
    }

    public void setMethod(String string) {
        this.method = string;
    }

    protected void setType(int n) {
        if (n > 1) {
            n = 0;
        }
        if (n < 0) {
            n = 0;
        }
        this.type = n;
    }

    protected void setNonce(String string) {
        this.nonce = string;
    }

    public void setUserName(String string) {
        this.userName = string;
    }

    public void setPassword(String string) {
        this.password = string;
    }

    public String toString() {
        return new String(new StringBuffer("Authentication ").append(this.realm).append(" ").append(this.location).append(" ").append(this.userName).toString());
    }
}
