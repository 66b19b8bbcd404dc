// Stand-in for the host platform's distributed lock: a lock per key, shared by the threads of this JVM.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock(long millis) {
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                holds++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void close() {
        for (; holds > 0; holds--) {
            lock.unlock();
        }
    }
}
