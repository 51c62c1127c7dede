/*
 * Keeps the credentials known to the client in two tables. locationToRealm maps a location string
 * to a realm name, and realmToAuthentication maps each realm to its single Authentication, so
 * several locations can share one set of credentials. extractAuthentication reads a server or
 * proxy challenge from a response, builds a new Authentication, announces it to the registered
 * listeners and stores it. applyAuthentication later looks the stored one up for a URL.
 * removeBadAuthentication drops entries whose credentials failed, and the two tables can be saved
 * and restored as serialized Hashtables.
 */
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
    /**
     * Set once when the class loads, and true only if ice.net.MyMessageDigest can be created and
     * its getInstance("MD5") does not throw. It decides whether Digest challenges are offered to
     * listeners.
     */
    private static boolean digestSupported = false;

    static {
        try {
            Class<?> clazz = Class.forName("ice.net.MyMessageDigest");
            ((MyDigest)clazz.newInstance()).getInstance("MD5");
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
        Authentication[] authentications = new Authentication[this.realmToAuthentication.size()];
        int n = 0;
        Enumeration enumeration = this.realmToAuthentication.elements();
        while (enumeration.hasMoreElements()) {
            authentications[n] = (Authentication)enumeration.nextElement();
            ++n;
        }
        return authentications;
    }

    public void setAuthentication(Authentication authentication) {
        // Entries without a location or realm are ignored, since Hashtable rejects null keys and
        // values.
        if (authentication.getLocation() == null || authentication.getRealm() == null) {
            return;
        }
        this.locationToRealm.put(authentication.getLocation(), authentication.getRealm());
        this.realmToAuthentication.put(authentication.getRealm(), authentication);
    }

    public synchronized void removeAuthentication(Authentication authentication) {
        this.realmToAuthentication.remove(authentication.getRealm());
        this.locationToRealm.remove(authentication.getLocation());
    }

    /**
     * Only the realm entry goes; locations that pointed at it stay and then resolve to no
     * Authentication.
     */
    public void removeAuthentication(String realm) {
        this.realmToAuthentication.remove(realm);
    }

    public Authentication getAuthentication(String realm) {
        return (Authentication)this.realmToAuthentication.get(realm);
    }

    public synchronized Authentication applyAuthentication(URL url, URLConnection connection) {
        Authentication authentication = null;
        // Looks up by the URL with its query and fragment removed, then follows the realm to its
        // Authentication; the result is null when either step finds nothing.
        String realm = (String)this.locationToRealm.get(AuthenticationManager.locationKey(url));
        if (realm != null) {
            authentication = (Authentication)this.realmToAuthentication.get(realm);
        }
        if (authentication != null) {
            return authentication;
        }
        return null;
    }

    public synchronized Authentication extractAuthentication(URL url, URLConnection connection) {
        String challenge;
        Authentication authentication;
        Authentication result = null;
        authentication = null;
        boolean isProxy = false;
        // A location that is already mapped skips challenge parsing and returns the stored
        // Authentication for its realm.
        if (!this.locationToRealm.containsKey(AuthenticationManager.locationKey(url))) {
            challenge = connection.getHeaderField("WWW-Authenticate");
            // When WWW-Authenticate has no realm, every header value is scanned, and the first
            // that mentions realm, lowercased, becomes the challenge.
            if (challenge != null && challenge.toLowerCase().indexOf("realm", 0) == -1) {
                String field = "";
                int count = 0;
                // Counts the headers by index until getHeaderField returns null.
                while (field != null) {
                    field = connection.getHeaderField(count);
                    if (field != null) {
                        ++count;
                    }
                }
                for (int i = 0; i < count; ++i) {
                    field = connection.getHeaderField(i).toLowerCase();
                    if (field.indexOf("realm", 0) == -1) continue;
                    challenge = field;
                    i = count;
                }
            }
            if (challenge == null) {
                challenge = connection.getHeaderField("proxy-authenticate");
                // A bare NTLM proxy challenge is passed over in favour of the first other
                // Proxy-Authenticate header, if there is one.
                if (challenge != null && "NTLM".equalsIgnoreCase(challenge)) {
                    String field = "";
                    int count = 0;
                    while (field != null) {
                        field = connection.getHeaderField(count);
                        if (field != null) {
                            ++count;
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        if (!connection.getHeaderFieldKey(i).equalsIgnoreCase("proxy-authenticate") || "NTLM".equalsIgnoreCase(connection.getHeaderField(i))) continue;
                        challenge = connection.getHeaderField(i);
                        break;
                    }
                }
                // A challenge found here came from a proxy, and the Authentication records this.
                if (challenge != null) {
                    isProxy = true;
                }
            }
            String nonce = null;
            String lowerChallenge = challenge.toLowerCase();
            int index = lowerChallenge.indexOf("basic");
            int type = 0;
            // Any challenge without the word basic is treated as Digest, type 1. Its nonce is the
            // text between the first two quotes after "nonce"; e.g. nonce="abc123" gives abc123.
            if (index == -1) {
                type = 1;
                int nonceIndex = challenge.indexOf("nonce");
                if (nonceIndex > 0) {
                    int nonceStart = challenge.indexOf("\"", nonceIndex);
                    int nonceEnd = challenge.indexOf("\"", nonceStart + 1);
                    try {
                        nonce = new String(challenge.substring(nonceStart + 1, nonceEnd));
                    }
                    catch (Throwable throwable) {}
                }
            }
            // The realm is the first quoted text after "realm"; e.g. Basic realm="Intranet" gives
            // Intranet. Without "realm", the quote search starts where "basic" was found, or at
            // the start of the challenge.
            if ((index = lowerChallenge.indexOf("realm", 0)) != -1) {
                index = lowerChallenge.indexOf("realm", 0);
                index = index + "realm".length();
            }
            int realmStart = challenge.indexOf("\"", index);
            int realmEnd = challenge.indexOf("\"", realmStart + 1);
            String realm = challenge.substring(realmStart + 1, realmEnd);
            // A realm that is already known returns its stored Authentication without a new event,
            // so credentials are reused across locations of the same realm.
            authentication = (Authentication)this.realmToAuthentication.get(realm);
            if (authentication != null) {
                return authentication;
            }
            result = new Authentication(url);
            result.setIsProxyAuth(isProxy);
            result.setDigestEnabled(digestSupported);
            result.setRealm(realm);
            result.setType(type);
            // Listeners see the new Authentication before it is stored, in registration order. A
            // Digest challenge without MD5 support is not announced and is marked to give up
            // instead.
            if (type != 1 || digestSupported) {
                AuthenticationEvent authenticationEvent = new AuthenticationEvent(AuthenticationEvent.UNKNOWN_INCOMING, result, this);
                int listenerCount = this.listeners.size();
                for (int i = 0; i < listenerCount; ++i) {
                    AuthenticationListener authenticationListener = (AuthenticationListener)this.listeners.elementAt(i);
                    authenticationListener.onAuthenticationEvent(authenticationEvent);
                }
            }
            if (type == 1 && !digestSupported) {
                result.setGiveUp(true);
            }
            if (type == 1) {
                result.setNonce(nonce);
                // The nonce and request method feed the Digest hashes; the cast needs the
                // connection to be a java.net.HttpURLConnection.
                result.setMethod(((java.net.HttpURLConnection)connection).getRequestMethod());
            }
            // Stored even when given up, so a later call whose location key matches returns it
            // instead of raising another event.
            this.locationToRealm.put(result.getLocation(), result.getRealm());
            this.realmToAuthentication.put(result.getRealm(), result);
        } else {
            String realm = (String)this.locationToRealm.get(AuthenticationManager.locationKey(url));
            result = (Authentication)this.realmToAuthentication.get(realm);
        }
        if (result != null) {
            return result;
        }
        return null;
    }

    public void acknowledgeAuthentication(Authentication authentication) {
        this.locationToRealm.put(authentication.getLocation(), authentication.getRealm());
        this.realmToAuthentication.put(authentication.getRealm(), authentication);
    }

    public void removeBadAuthentication(Authentication authentication) {
        if (authentication == null) {
            return;
        }
        // Given-up entries stay stored, so their location keeps resolving to them and no new
        // challenge event is raised.
        if (authentication.giveUp()) {
            return;
        }
        if (this.realmToAuthentication.containsKey(authentication.getRealm())) {
            this.realmToAuthentication.remove(authentication.getRealm());
        }
        if (this.locationToRealm.containsKey(authentication.getLocation())) {
            this.locationToRealm.remove(authentication.getLocation());
        }
    }

    public synchronized void writeAuthentications(ObjectOutput objectOutput) throws IOException {
        // readAuthentications reads the two tables back in this same order.
        objectOutput.writeObject(this.locationToRealm);
        objectOutput.writeObject(this.realmToAuthentication);
    }

    public synchronized void readAuthentications(ObjectInput objectInput) {
        try {
            // If reading fails part way, a table already read stays replaced and the other keeps
            // its old contents.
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

    private static String locationKey(URL url) {
        String location = url.toExternalForm();
        int index = location.indexOf('?');
        if (index > 0) {
            location = location.substring(0, index);
        }
        if ((index = location.indexOf('#')) > 0) {
            location = location.substring(0, index);
        }
        return location;
    }

    public void addAuthenticationListener(AuthenticationListener authenticationListener) {
        // Null is ignored, and adding the same listener twice makes it receive each event twice.
        if (authenticationListener != null) {
            this.listeners.addElement(authenticationListener);
        }
    }

    public void removeAuthenticationListener(AuthenticationListener authenticationListener) {
        if (authenticationListener != null) {
            // Removes only the first matching entry.
            this.listeners.removeElement(authenticationListener);
        }
    }

    public void removeAllAuthenticationListeners() {
        this.listeners.removeAllElements();
    }
}
