// Stand-in for the host platform: one transaction scope over the in-memory entity store.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.EntityStore;

/**
 * A transaction scope. The handle that opened the transaction takes a snapshot of the store;
 * if it (or any handle that joined it) was marked for rollback, closing it restores the
 * snapshot. Otherwise the changes stay. Closing a joined handle does nothing more.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Object snapshot;
    private boolean rollback;
    private boolean closed;

    /** Joins {@code outer}'s transaction, or opens a new one when it is null. */
    TXHandle(TXHandle outer) {
        this.owner = outer == null ? this : outer.owner;
        this.snapshot = outer == null ? EntityStore.snapshot() : null;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        if (owner == this && rollback) {
            EntityStore.restore(snapshot);
        }
    }
}
