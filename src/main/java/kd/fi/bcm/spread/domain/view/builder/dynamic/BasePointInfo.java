/*
 * Describes one floating range inside an area: its dynamic range string, whether it floats across
 * columns or down rows, its per-dimension line settings and its fixed members by position. The
 * line list and the position map are created once and returned directly, so callers fill them in
 * place. The organization conversion setting falls back to the owning PositionInfo when this base
 * point leaves it null.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 浮动区域的基点：一个动态范围及其各维度行
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dynaRange;

    private final boolean directHoriz;

    private final List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>(4);

    private final Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>(4);

    private PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent;

    public BasePointInfo(String dynaRange, boolean directHoriz) {
        this.dynaRange = dynaRange;
        this.directHoriz = directHoriz;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    /**
     * 横向浮动（按列）为true，纵向浮动（按行）为false
     */
    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    /**
     * 位置 -> 该位置的固定成员
     */
    public Map<Integer, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    public void setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    /**
     * 基点未设置时取所属区域的设置
     */
    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(PositionInfo owner) {
        // The owner is read only when this base point's own value is null, so owner may be null
        // once a value is set. Example: own value null and owner ECUR gives ECUR; own value MCNONE
        // gives MCNONE without reading the owner.
        return myCompanyAutoConvent != null ? myCompanyAutoConvent : owner.getMyCompanyAutoConvent();
    }
}
