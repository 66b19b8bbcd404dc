// Stand-in for the host platform's thread life-cycle manager; the stand-ins keep no per-thread resources, so start and end do nothing.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                start();
                try {
                    task.run();
                } finally {
                    end();
                }
            }
        };
    }

    public static void start() {
    }

    public static void end() {
    }
}
