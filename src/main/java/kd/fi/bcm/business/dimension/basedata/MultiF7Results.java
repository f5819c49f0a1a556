/*
 * Holds no state, so only whether a column maps to an instance matters.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;

/**
 * 多选F7（基础资料多选）类型拓展列的标记：保存时取单元格成员的编码而非显示值
 */
public class MultiF7Results implements Serializable {

    private static final long serialVersionUID = 1L;
}
