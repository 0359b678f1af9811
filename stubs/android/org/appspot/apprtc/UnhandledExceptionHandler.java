// Stand-in for the AppRTC demo's UnhandledExceptionHandler: only the members this app calls; it logs the crash and passes it on to the handler it replaced.
package org.appspot.apprtc;

import android.app.Activity;
import android.util.Log;

public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppRTCUncaughtException";
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previous = current instanceof UnhandledExceptionHandler ? ((UnhandledExceptionHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception in " + activity.getClass().getSimpleName() + " on " + thread.getName(), e);
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
