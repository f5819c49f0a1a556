/*
 * Holds the extension settings of one area, keyed by an extension group and a model number fixed
 * at construction. The list fields are final and returned directly, so callers fill floating
 * dimensions, columns, sort entries and zero-suppressed columns in place. Scalar options are
 * changed through the setters where they exist.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 拓展区域对应的拓展分组、拓展模型及其列、浮动维度、排序、零值和聚合设置
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String extGroup;

    private final String extModelNumber;

    private final List<FloatDimInfo> floatdims = new ArrayList<>(4);

    private final List<String> cols = new ArrayList<>(8);

    private final List<String> sortInfos = new ArrayList<>(2);

    private String topField;

    private int topCount;

    private boolean showDataSourceOrg;

    /**
     * Defaults to true, unlike the other boolean options, which start false.
     */
    private boolean showWholeRowZero = true;

    private final List<String> zeroNotShowCols = new ArrayList<>(2);

    /**
     * Organization members are displayed by name until something else is chosen.
     */
    private PositionInfo.FloatMemDisplayPattern orgDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAME;

    private boolean repAutoAgg;

    private boolean numShowSum;

    public ExtendInfo(String extGroup, String extModelNumber) {
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    public List<String> getFloatDimNums() {
        // Recomputed on every call, in floatdims order. Each entry needs a non-null dimension.
        // Example: float dims on dimensions numbered Entity then Account give [Entity, Account].
        return floatdims.stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
    }

    /**
     * 区域的列编码，可含浮动维度编码
     */
    public List<String> getCols() {
        return cols;
    }

    /**
     * 排序字段，"字段 asc"或"字段 desc"
     */
    public List<String> getSortInfos() {
        return sortInfos;
    }

    public String getTopField() {
        return topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public void setShowDataSourceOrg(boolean showDataSourceOrg) {
        this.showDataSourceOrg = showDataSourceOrg;
    }

    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        this.showWholeRowZero = showWholeRowZero;
    }

    public List<String> getZeroNotShowCols() {
        return zeroNotShowCols;
    }

    public PositionInfo.FloatMemDisplayPattern getOrgDisplayPattern() {
        return orgDisplayPattern;
    }

    public boolean isRepAutoAgg() {
        return repAutoAgg;
    }

    public void setRepAutoAgg(boolean repAutoAgg) {
        this.repAutoAgg = repAutoAgg;
    }

    public boolean isNumShowSum() {
        return numShowSum;
    }
}
