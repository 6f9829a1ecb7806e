// Stand-in for the Kingdee Cosmic platform: a reentrant lock by key, held in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In this stub the lock is held only within the current JVM, whereas the platform's DLock is a
 * distributed lock shared across server nodes.
 */
public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, String> DESCRIPTIONS = new ConcurrentHashMap<>();
    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key, description);
    }

    public void lock() {
        LOCKS.computeIfAbsent(key, k -> new ReentrantLock()).lock();
        DESCRIPTIONS.put(key, description == null ? "" : description);
    }

    public boolean tryLock() {
        boolean locked = LOCKS.computeIfAbsent(key, k -> new ReentrantLock()).tryLock();
        if (locked) {
            DESCRIPTIONS.put(key, description == null ? "" : description);
        }
        return locked;
    }

    public void unlock() {
        LOCKS.get(key).unlock();
    }

    /** The holder of the key while any holds it, else null. */
    public static DLockInfo getLockInfo(String key) {
        ReentrantLock lock = LOCKS.get(key);
        return lock != null && lock.isLocked() ? new DLockInfo(key, DESCRIPTIONS.get(key)) : null;
    }
}
