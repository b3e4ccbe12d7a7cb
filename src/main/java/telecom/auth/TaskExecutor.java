/*
 * Holds one lazily created instance through double-checked locking; the constructor keeps no
 * reference to the thread pool or Runnables it builds.
 */
package telecom.auth;

import java.util.concurrent.Executors;

public class TaskExecutor {
    private static TaskExecutor instance;

    private TaskExecutor() {
        // The pool and the two tasks are created but never started.
        Executors.newFixedThreadPool(5);

        new Runnable() {
            @Override
            public void run() {
            }
        };

        new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    /**
     * CtAuthImpl.getInstance calls this only to create the singleton.
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }
}
