// Stand-in for the host platform (kd.bos): a transaction; a rollback marked on it restores the store on close.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.get().snapshot();
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public void close() {
        if (!closed && rollback) {
            Store.get().restore(snapshot);
        }
        closed = true;
    }
}
