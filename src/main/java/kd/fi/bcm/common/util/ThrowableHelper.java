/*
 * Flattens an exception and its cause chain into readable strings.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常信息提取
 */
public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常及其原因链的信息，最多depth层
     */
    public static List<String> generatekernelMessage(Throwable t, int depth) {
        List<String> messages = new ArrayList<>(depth);
        // Stops at the end of the chain or after depth entries, so depth 0 gives an empty list; a
        // wrapper around an IOException gives two "SimpleName: message" lines.
        for (Throwable cur = t; cur != null && messages.size() < depth; cur = cur.getCause()) {
            messages.add(cur.getClass().getSimpleName() + ": " + cur.getMessage());
        }
        return messages;
    }
}
