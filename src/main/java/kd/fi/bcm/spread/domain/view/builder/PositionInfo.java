/*
 * Describes one data area of a sheet: its range strings, the base points that make it floating,
 * optional extension settings and an organization conversion mode. Identity rests only on the
 * original range, because equals and hashCode compare originalAreaRange alone. Two instances with
 * the same original range therefore count as one area in hash sets, whatever their base points or
 * settings. getFloatDataArea and getBasePoint both parse each base point's dynamic range into a
 * RangeModel to map cells onto ranges.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 表页的一个数据区域。原始区域范围是区域的标识，当前区域范围随浮动行增长。
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 我方组织自动转换方式；为null时按模型的关联成员
     */
    public enum MyCompanyAutoConvent {
        MCNONE, ECUR
    }

    /**
     * 浮动成员显示方式
     */
    public enum FloatMemDisplayPattern {
        NUMBER(0), NAME(1), NUMBERANDNAME(2);

        private final int index;

        FloatMemDisplayPattern(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private final String originalAreaRange;

    private final String areaRange;

    private final List<BasePointInfo> basePoints = new ArrayList<>(4);

    private ExtendInfo extendInfo;

    private MyCompanyAutoConvent myCompanyAutoConvent;

    public PositionInfo(String areaRange) {
        this.originalAreaRange = areaRange;
        // Both ranges start from the same string. Both fields are final, so within this class the
        // current range keeps its initial value.
        this.areaRange = areaRange;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public String getOriginalAreaRange() {
        return originalAreaRange;
    }

    /**
     * 浮动区域的基点，按区域内的顺序
     */
    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    /**
     * An area is floating exactly when its base point list, filled through getBasePoints, is
     * non-empty.
     */
    public boolean isFloatPosition() {
        return !basePoints.isEmpty();
    }

    public List<RangeModel> getFloatDataArea() {
        List<RangeModel> ranges = new ArrayList<>(basePoints.size());
        // The ranges keep base point order, so index i of the result belongs to basePoints index
        // i.
        basePoints.forEach(bp -> ranges.add(new RangeModel(bp.getDynaRange())));
        return ranges;
    }

    /**
     * 单元格所在浮动范围的基点，没有时为null
     */
    public BasePointInfo getBasePoint(Cell cell) {
        // Ranges are re-parsed on every call. If ranges overlap, the first base point in list
        // order that contains the cell wins.
        for (BasePointInfo bp : basePoints) {
            if (new RangeModel(bp.getDynaRange()).contains(cell.getRow(), cell.getCol())) {
                return bp;
            }
        }
        return null;
    }

    public static boolean isInArea(List<RangeModel> areas, Cell cell) {
        // A null list and an empty list both give false rather than an exception.
        return areas != null && areas.stream().anyMatch(r -> r.contains(cell.getRow(), cell.getCol()));
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    @Override
    public boolean equals(Object o) {
        // originalAreaRange must be non-null; an area built with a null range makes equals and
        // hashCode throw NullPointerException.
        return o instanceof PositionInfo && originalAreaRange.equals(((PositionInfo) o).originalAreaRange);
    }

    @Override
    public int hashCode() {
        return originalAreaRange.hashCode();
    }
}
