/*
 * Logs throwables at error level through a wrapped platform Log, choosing full trace or string
 * form by a flag fixed at construction. The constructor is package-private, so instances are built
 * in-package, for example by BcmLogFactory.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * 业务日志：withStack为true时错误带堆栈，否则只记异常信息
 */
public class WatchLogger {

    private final Log log;

    private final boolean withStack;

    WatchLogger(Log log, boolean withStack) {
        this.log = log;
        this.withStack = withStack;
    }

    public void error(Throwable t) {
        if (withStack) {
            log.error(t);
        } else {
            log.error(String.valueOf(t));
        }
    }
}
