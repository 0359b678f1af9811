// Stand-in for the AppRTC demo's LooperExecutor: only the members this app calls; tasks run in order on the main looper.
package org.appspot.apprtc.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class LooperExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
