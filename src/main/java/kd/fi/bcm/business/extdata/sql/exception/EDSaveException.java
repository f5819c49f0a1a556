package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 拓展数据保存（删除及写入）失败，事务已回滚
 */
public class EDSaveException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause in the exception chain and attaches the error code.
     */
    public EDSaveException(Throwable cause, ErrorCode errorCode) {
        super(cause, errorCode);
    }
}
