/*
 * Represents one sheet cell: a fixed row and column, a display value, span info, data-domain and
 * user-change flags, an ordered member list and a free-form user-object map. Members are added one
 * at a time or copied from another cell. They are read back as the raw list, as the list plus
 * assistdims, as a save key of member numbers, or as a display string of the first member. The
 * member list is created lazily and stays null until the first member is added.
 */
package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.SpanInfo;

/**
 * 单元格：显示值、用户对象及其维度成员（先行维、后列维）
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final int col;

    private Object value;

    private SpanInfo spanInfo;

    private boolean mdDataDomain;

    private boolean changeVal;

    /**
     * Held apart from the userObject map despite the accessor names, in the order members were
     * added.
     */
    private List<IDimMember> members;

    /**
     * The accessors below read the "assistdims", "extrowpkid" and "extcolnumber" entries.
     */
    private final Map<String, Object> userObject = new HashMap<>(4);

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public SpanInfo getSpanInfo() {
        return spanInfo;
    }

    public void setSpanInfo(SpanInfo spanInfo) {
        this.spanInfo = spanInfo;
    }

    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    /**
     * 用户修改过的单元格
     */
    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    /**
     * 单元格的成员，没有成员时为null
     */
    public List<IDimMember> getMemberFromUserObject() {
        // Returns the live list, so changes made by the caller alter this cell's members.
        return members;
    }

    /**
     * 成员及辅助维成员（用户对象"assistdims"）
     */
    @SuppressWarnings("unchecked")
    public List<IDimMember> getMemberFromUserObjectWithAssistDim() {
        // Builds a new list, so the assist members never enter the cell's own list; the assistdims
        // entry must be a List, or the cast throws ClassCastException.
        List<IDimMember> all = new ArrayList<>(members == null ? new ArrayList<>(0) : members);
        if (userObject.get("assistdims") != null) {
            all.addAll((List<IDimMember>) userObject.get("assistdims"));
        }
        return all;
    }

    public void addDim2UserObject(IDimMember member) {
        if (members == null) {
            members = new ArrayList<>(8);
        }
        members.add(member);
    }

    /**
     * 复制来源单元格的成员，本单元格持有副本，特殊变量可逐个单元格解析
     */
    public void copyDimMember2UserObject(Cell source) {
        if (source.members != null) {
            // DimMember entries are copied while other IDimMember implementations are shared with
            // the source; members are appended, so calling this twice duplicates them.
            source.members.forEach(m -> addDim2UserObject(m instanceof DimMember ? ((DimMember) m).copy() : m));
        }
    }

    /**
     * 含我方组织成员时需逐个成员组织保存的键
     */
    public boolean hasReactMember() {
        // Compares each member's dimension number with "MyCompany"; a cell without members answers
        // false.
        return members != null && members.stream()
                .anyMatch(m -> DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber()));
    }

    public String[] toSaveFormat() {
        // Member numbers come in insertion order, and a cell with no members gives an empty array.
        return members == null ? new String[0] : members.stream().map(IDimMember::getNumber).toArray(String[]::new);
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void removeUserObject(String key) {
        userObject.remove(key);
    }

    /**
     * 拓展数据行id
     */
    public Long getEXTROWPKID() {
        Object id = userObject.get("extrowpkid");
        // Any Number type is accepted and narrowed to long; a missing or non-numeric entry, e.g.
        // the string "5", gives null.
        return id instanceof Number ? ((Number) id).longValue() : null;
    }

    /**
     * 拓展列编码，没有时为""
     */
    public String getEXTColNumber() {
        Object number = userObject.get("extcolnumber");
        return number == null ? "" : number.toString();
    }

    /**
     * 按显示方式显示第一个成员：0编码，1名称，2编码 名称
     */
    public Object displayDimMsg(int patternIndex) {
        if (members == null || members.isEmpty()) {
            return null;
        }
        IDimMember m = members.get(0);
        // Any index other than 0 or 1 falls to the number-plus-name form, so number 1001 and name
        // Cash with index 2 give "1001 Cash".
        return patternIndex == 0 ? m.getNumber() : patternIndex == 1 ? m.getName() : m.getNumber() + " " + m.getName();
    }
}
