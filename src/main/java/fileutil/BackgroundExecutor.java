/*
 * Runs submitted tasks on one shared cached thread pool, which starts threads as needed and reuses
 * idle ones. A named handler thread is also started when the class loads.
 */
package fileutil;

import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    private static HandlerThread handlerThread;

    static {
        handlerThread = new HandlerThread("BackgroundHandler" ,1);
        handlerThread.start();
    }

    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable){
        executor.execute(runnable);
    }
}
