/*
 * Describes one extended-area query: which cube, extend group and extend model it targets, how
 * dimensions are filtered, which dimension and extend columns are selected, which columns are
 * summed, and how rows are sorted and zeros shown. After the query, the computed sums come back in
 * it. The model id and the field map are loaded on first use and then kept, and getFields goes
 * through getModelId. getGroupObject queries again on every call. Several getters return the live
 * collections, so callers can change them in place.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 一个拓展区域的查询：维度过滤、所选维度及拓展列、合计列、排序、零值设置；查询后带回合计值
 */
public class EdQueryComInfo {

    private final String cubeNumber;

    private final String extGroup;

    private final String extModelNumber;

    /**
     * Boxed so that null marks the id as not yet looked up.
     */
    private Long modelId;

    /**
     * Null until getFields first loads it.
     */
    private Map<String, FieldEntry> fields;

    private boolean dataUseInQuery;

    private boolean useForOrgSave;

    /**
     * LinkedHashMap keeps dimensions in the order they were first put in.
     */
    private final Map<String, String[]> dimFilter = new LinkedHashMap<>(16);

    private String parentOrg;

    private boolean needSum;

    /**
     * Both select arrays start empty rather than null.
     */
    private String[] dimselects = new String[0];

    private String[] extselects = new String[0];

    private Set<String> sumcols = new HashSet<>(2);

    private Map<String, BigDecimal> sumValues = new HashMap<>(2);

    private boolean transDate;

    /**
     * Defaults to a fresh EDSortInfo, so getSortInfo returns non-null until a caller sets null.
     */
    private EDSortInfo sortInfo = new EDSortInfo();

    /**
     * Rows whose values are all zero are shown by default.
     */
    private boolean showWholeRowZero = true;

    private List<String> filterZeroFields = new ArrayList<>(0);

    private long mainOrgId;

    public EdQueryComInfo(String cubeNumber, String extGroup, String extModelNumber) {
        this.cubeNumber = cubeNumber;
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
    }

    public String getModelNum() {
        return cubeNumber;
    }

    public long getModelId() {
        if (modelId == null) {
            // Looked up once from the cube number and cached, so later calls do not repeat the
            // lookup.
            modelId = MemberReader.findModelIdByNum(cubeNumber);
        }
        return modelId;
    }

    /**
     * 拓展模型编码
     */
    public String getDatamodel() {
        return extModelNumber;
    }

    /**
     * 拓展模型的字段：编码 -> 字段
     */
    public Map<String, FieldEntry> getFields() {
        if (fields == null) {
            // Calls getModelId first, so the first call to getFields can trigger both lookups.
            fields = ExtendsModel.getFields(getModelId(), extModelNumber);
        }
        return fields;
    }

    /**
     * 拓展分组（bcm_structofextend）
     */
    public DynamicObject getGroupObject() {
        // Not cached: each call runs a new query on model id and group number.
        return QueryServiceHelper.queryOne("bcm_structofextend", "id,number,isparticipmerge",
                new QFilter("model", "=", getModelId()).and("number", "=", extGroup).toArray());
    }

    public boolean isDataUseInQuery() {
        return dataUseInQuery;
    }

    public void setDataUseInQuery(boolean dataUseInQuery) {
        this.dataUseInQuery = dataUseInQuery;
    }

    public boolean isUseForOrgSave() {
        return useForOrgSave;
    }

    public void setUseForOrgSave(boolean useForOrgSave) {
        this.useForOrgSave = useForOrgSave;
    }

    /**
     * 维度编码 -> 成员编码，调用方可直接修改
     */
    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    /**
     * 设置（覆盖）维度的过滤成员；空数组时查不到数据
     */
    public void addDimFilter(String dimNumber, String[] memberNumbers) {
        // A second call for the same dimension replaces its earlier members and keeps the
        // dimension's original position in the map.
        dimFilter.put(dimNumber, memberNumbers);
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public Set<String> getSumcols() {
        return sumcols;
    }

    public void setSumcols(Set<String> sumcols) {
        this.sumcols = sumcols;
    }

    /**
     * 查询算出的合计：拓展列编码 -> 合计值
     */
    public Map<String, BigDecimal> getSumValues() {
        return sumValues;
    }

    public void setSumValues(Map<String, BigDecimal> sumValues) {
        this.sumValues = sumValues;
    }

    public boolean isTransDate() {
        return transDate;
    }

    public void setTransDate(boolean transDate) {
        this.transDate = transDate;
    }

    public EDSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(EDSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        this.showWholeRowZero = showWholeRowZero;
    }

    public List<String> getFilterZeroFields() {
        return filterZeroFields;
    }

    /**
     * @param filterZeroFields 零值不显示（显示为空）的拓展列
     */
    public void setFilterZeroFields(List<String> filterZeroFields) {
        this.filterZeroFields = filterZeroFields;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }
}
