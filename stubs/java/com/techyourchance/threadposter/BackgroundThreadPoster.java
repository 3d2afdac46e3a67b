// Own replacement for the ThreadPoster library's background poster, which is not served here: post
// runs the Runnable on a pool made once by newThreadPoolExecutor, which subclasses may override.
package com.techyourchance.threadposter;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundThreadPoster {
    private ThreadPoolExecutor executor;

    public void post(Runnable runnable) {
        executor().execute(runnable);
    }

    /** The default pool: as many threads as needed, idle ones ended after 3 seconds. */
    protected ThreadPoolExecutor newThreadPoolExecutor() {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    private synchronized ThreadPoolExecutor executor() {
        if (executor == null) {
            executor = newThreadPoolExecutor();
        }
        return executor;
    }
}
