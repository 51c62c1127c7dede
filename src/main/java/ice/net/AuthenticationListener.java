package ice.net;

import java.util.EventListener;

/**
 * Asked for the user name and password when a server requests authentication; a listener may
 * call setGiveUp(true) on the event's Authentication instead.
 */
public interface AuthenticationListener extends EventListener {
    /**
     * The listener answers through the event, not through a return value.
     */
    void onAuthenticationEvent(AuthenticationEvent event);
}
