/*
 * Describes one floating dimension of an extension area: either a single fixed member, or, when
 * the member is null, the scopes listed in dynaMembScopes. It also records how members are
 * displayed. The dimension, member and display pattern are final; only the scope list, which is
 * returned directly, is filled after construction.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 拓展区域的浮动维度：固定为一个成员，或取自成员范围
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimension dimension;

    private final IDimMember member;

    private final PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;

    private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(4);

    /**
     * @param member 固定成员，取自成员范围时为null
     */
    public FloatDimInfo(IDimension dimension, IDimMember member, PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.dimension = dimension;
        this.member = member;
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public boolean isFixMember() {
        // A fixed member is recognised only by being non-null. The scope list can still hold
        // entries in either case.
        return member != null;
    }

    public IDimMember getMember() {
        return member;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }
}
