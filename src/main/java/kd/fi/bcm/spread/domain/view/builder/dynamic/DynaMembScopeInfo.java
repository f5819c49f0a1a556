/*
 * Immutable pairing of a member with a range id and a custom flag, fixed at construction. The
 * class only stores the range id; what each value means is decided by the code that reads it.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * 浮动维度的成员范围：成员加范围（如本身、下级、所有下级），或自定义范围
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimMember member;

    private final int rangeId;

    private final boolean custom;

    public DynaMembScopeInfo(IDimMember member, int rangeId, boolean custom) {
        this.member = member;
        this.rangeId = rangeId;
        this.custom = custom;
    }

    public IDimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }
}
