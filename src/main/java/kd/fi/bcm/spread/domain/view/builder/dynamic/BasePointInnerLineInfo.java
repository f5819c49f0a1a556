/*
 * Settings for one dimension line of a base point: the dimension, whether it floats, whether it is
 * hidden, and the dimension its member numbers come from. All four are fixed at construction and
 * exposed through getters only, so an instance never changes.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimension;

/**
 * 基点中一个维度的行
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimension dimension;

    private final boolean floated;

    private final boolean ishide;

    private final String numberfrom;

    /**
     * @param numberfrom 成员编码取自的维度，没有时为null
     */
    public BasePointInnerLineInfo(IDimension dimension, boolean floated, boolean ishide, String numberfrom) {
        this.dimension = dimension;
        this.floated = floated;
        this.ishide = ishide;
        this.numberfrom = numberfrom;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public boolean isFloated() {
        return floated;
    }

    public boolean isIshide() {
        return ishide;
    }

    public String getNumberfrom() {
        return numberfrom;
    }
}
