/*
 * Holds how an extended query is sorted and cut to its top rows, together with a consolidation
 * scheme id and a display mode for each floating dimension. It has no logic beyond its accessors,
 * and an EdQueryComInfo carries one of these objects.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拓展查询的排序及前N设置，以及主组织的合并方案、各浮动维度的显示方式
 */
public class EDSortInfo {

    /**
     * Starts empty, and setSortInfos turns null into a new empty list, so getSortInfos never
     * returns null.
     */
    private List<String> sortInfos = new ArrayList<>(2);

    private String topField;

    /**
     * The default of 0 leaves the top-N cut off, since the setter's contract applies it only when
     * the count is greater than 0.
     */
    private int topCount;

    private long cslschemeId;

    private Map<String, ?> showType = new HashMap<>(2);

    public List<String> getSortInfos() {
        return sortInfos;
    }

    /**
     * @param sortInfos "列编码 asc"或"列编码 desc"，按先后优先
     */
    public void setSortInfos(List<String> sortInfos) {
        this.sortInfos = sortInfos == null ? new ArrayList<>(0) : sortInfos;
    }

    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public int getTopCount() {
        return topCount;
    }

    /**
     * @param topCount 大于0时只取topField最大的前topCount行
     */
    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    /**
     * @param showType 浮动维度编码 -> 成员显示方式
     */
    public void setShowType(Map<String, ?> showType) {
        this.showType = showType;
    }
}
