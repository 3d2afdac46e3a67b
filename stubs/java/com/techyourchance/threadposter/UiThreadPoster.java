// Own replacement for the ThreadPoster library's UI poster, which is not served here: post runs the
// Runnable on the main looper.
package com.techyourchance.threadposter;

import android.os.Handler;
import android.os.Looper;

public class UiThreadPoster {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
