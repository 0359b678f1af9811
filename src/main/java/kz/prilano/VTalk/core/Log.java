/*
 * Wraps android.util.Log for three levels. Each accepted message goes to Utils.writeToLog and to
 * the system log, and the system log's result is returned, or 0 when the message is skipped. isLog
 * returns true for every tag and level, so i is the only method that filters: it drops text
 * containing "urn:xmpp:ping".
 */
package kz.prilano.VTalk.core;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.api.VTalkConnection;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;

public class Log implements Constants {

    public static int i(String tag, String text) {
        int logResult = 0;
        if (isLog(tag, 'i')) {
            // Keeps XMPP ping stanzas out of both logs; w and e have no such filter.
            if (!filterText(text)) {
                Utils.writeToLog(tag, text);
                logResult = android.util.Log.i(tag, text);
            }
        }
        return logResult;
    }

    private static boolean filterText(String text) {
        return SimpleUtilsKt.contains(text, "urn:xmpp:ping");
    }

    public static int w(String tag, String text) {
        int logResult = 0;
        if (isLog(tag, 'w')) {
            Utils.writeToLog(tag, text);
            logResult = android.util.Log.w(tag, text);
        }
        return logResult;
    }

    public static int e(String tag, String text) {
        int logResult = 0;
        if (isLog(tag, 'e')) {
            Utils.writeToLog(tag, text);
            logResult = android.util.Log.e(tag, text);
        }
        return logResult;
    }

    private static boolean isLog(String tag, char typeLog) {
        switch (typeLog) {
            case 'e':
            case 'w':
                break;
            default:
                if (tag.equals(VTalkConnection.class.getSimpleName())) {
                }
                break;
        }
        return true;
    }

}
