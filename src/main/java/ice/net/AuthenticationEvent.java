package ice.net;

import java.util.EventObject;

public class AuthenticationEvent
extends EventObject {
    public static final int UNKNOWN_INCOMING = 1;
    private int type;
    private Authentication authentication;

    public AuthenticationEvent(int n, Authentication authentication, Object object) {
        super(object);
        this.type = n;
        this.authentication = authentication;
    }

    public int getType() {
        return this.type;
    }

    public Authentication getAuthentication() {
        return this.authentication;
    }
}
