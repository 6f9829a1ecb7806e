// Stand-in for the Kingdee Cosmic platform: a transaction scope; the in-memory stores commit each statement at once.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
