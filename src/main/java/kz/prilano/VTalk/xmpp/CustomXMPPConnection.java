/*
 * Smack TCP connection whose only addition is a public getter that returns the inherited
 * connectionListeners field itself to outside callers.
 */
package kz.prilano.VTalk.xmpp;

import java.util.Set;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class CustomXMPPConnection extends XMPPTCPConnection {

    public CustomXMPPConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    public Set<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }
}
