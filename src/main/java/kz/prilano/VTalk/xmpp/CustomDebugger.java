package kz.prilano.VTalk.xmpp;

import java.io.Reader;
import java.io.Writer;

import kz.prilano.VTalk.core.Log;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;

/**
 * Smack debugger that writes the raw XMPP traffic to the app log. Smack creates it by reflection
 * with exactly this constructor.
 */
public class CustomDebugger extends AbstractDebugger {

    private static final String TAG = "CustomDebugger";

    public CustomDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    @Override
    protected void log(String logMessage) {
        Log.i(TAG, logMessage);
    }
}
