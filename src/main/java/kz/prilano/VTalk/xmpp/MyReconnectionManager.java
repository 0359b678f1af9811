package kz.prilano.VTalk.xmpp;

import kz.prilano.VTalk.api.VTalkConnection;
import kz.prilano.VTalk.core.Log;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Replaces Smack's automatic reconnection. After the connection drops on an error it retries
 * through VTalkConnection.connectAuth(), which also runs the post-login steps, waiting 5 s more
 * before each new attempt, up to 60 s. A conflict (the account logged in elsewhere) and a
 * deliberate disconnect are not retried.
 */
public class MyReconnectionManager extends DefaultConnectionListener {

    private static final String TAG = "MyReconnectionManager";
    private final XMPPConnection connection;
    private final VTalkConnection vTalkConnection;
    private boolean reconnecting;

    public MyReconnectionManager(XMPPConnection connection, VTalkConnection vTalkConnection) {
        this.connection = connection;
        this.vTalkConnection = vTalkConnection;
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        if (e.getMessage() != null && e.getMessage().contains("conflict"))
            return;
        reconnect();
    }

    private synchronized void reconnect() {
        if (reconnecting)
            return;
        reconnecting = true;
        Thread thread = new Thread(() -> {
            int delay = 0;
            // VTalkConnection may replace this connection; connectAuth() always works on its
            // current one, so success there ends the loop either way.
            do {
                delay = Math.min(delay + 5, 60);
                Log.i(TAG, "reconnect " + connection.getServiceName() + " in " + delay + " s");
                try {
                    Thread.sleep(delay * 1000L);
                } catch (InterruptedException ignored) {
                }
            } while (!vTalkConnection.connectAuth());
            synchronized (MyReconnectionManager.this) {
                reconnecting = false;
            }
        });
        // A daemon, so a retry loop against a server that is gone does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
