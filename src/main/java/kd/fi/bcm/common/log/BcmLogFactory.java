/*
 * Static factory that wraps the platform logger for a class in a WatchLogger; the private
 * constructor blocks instantiation.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * 业务日志工厂
 */
public final class BcmLogFactory {

    private BcmLogFactory() {
    }

    /**
     * @param withStack 错误是否带堆栈
     */
    public static WatchLogger getWatchLogInstance(boolean withStack, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz), withStack);
    }
}
