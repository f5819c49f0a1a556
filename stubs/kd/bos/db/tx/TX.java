// Stand-in for the host platform: transactions over the in-memory entity store.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Opens transaction handles. Each thread keeps a stack of open handles: {@link #required()}
 * joins the innermost one (or opens a new one), {@link #requiresNew()} always opens a new one.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return push(new TXHandle(OPEN.get().peek()));
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(null));
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
