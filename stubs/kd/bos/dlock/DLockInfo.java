// Stand-in for the Kingdee Cosmic platform: who holds a distributed lock.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;
    private final String description;

    public DLockInfo(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
