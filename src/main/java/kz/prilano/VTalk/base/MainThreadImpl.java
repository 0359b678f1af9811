/*
 * Hands each Runnable to a Handler bound to the main looper, so callers on any thread can run code
 * on the main thread.
 */
package kz.prilano.VTalk.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts tasks to the main looper
 */
public class MainThreadImpl implements MainThread {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
