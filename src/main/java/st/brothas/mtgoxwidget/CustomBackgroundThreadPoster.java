/*
 * Provides one process-wide BackgroundThreadPoster whose thread pool is sized from the CPU count.
 * Callers obtain it through getInstance.
 */
package st.brothas.mtgoxwidget;

import com.techyourchance.threadposter.BackgroundThreadPoster;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomBackgroundThreadPoster extends BackgroundThreadPoster {


    private static volatile CustomBackgroundThreadPoster INSTANCE;

    @Override
    protected ThreadPoolExecutor newThreadPoolExecutor() {
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // With 8 cores the pool gets 4 core threads and a maximum of 8. With 1 core it gets 1 and
        // 1. The queue is an unbounded LinkedBlockingQueue, so once the core threads are busy, new
        // tasks wait in the queue instead of starting extra threads.
        int corePoolSize = NUMBER_OF_CORES == 1 ? NUMBER_OF_CORES : NUMBER_OF_CORES / 2;
        return new ThreadPoolExecutor(
                corePoolSize,
                NUMBER_OF_CORES,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());


    }

    /**
     * Double-checked locking. The volatile field ensures a thread that sees a non-null INSTANCE
     * also sees it fully constructed.
     */
    public static CustomBackgroundThreadPoster getInstance() {
        CustomBackgroundThreadPoster result = INSTANCE;
        if (result == null) {
            synchronized (CustomBackgroundThreadPoster.class) {
                result = INSTANCE;
                if (result == null) {
                    INSTANCE = result = new CustomBackgroundThreadPoster();
                }
            }
        }
        return result;
    }
}
