/*
 * Carries one Authentication to AuthenticationListener callbacks together with a type code.
 * AuthenticationManager sends it with UNKNOWN_INCOMING when it builds a new Authentication from a
 * server or proxy challenge.
 */
package ice.net;

import java.util.EventObject;

public class AuthenticationEvent
extends EventObject {
    public static final int UNKNOWN_INCOMING = 1;
    private int type;
    private Authentication authentication;

    public AuthenticationEvent(int type, Authentication authentication, Object source) {
        super(source);
        this.type = type;
        this.authentication = authentication;
    }

    public int getType() {
        return this.type;
    }

    public Authentication getAuthentication() {
        return this.authentication;
    }
}
