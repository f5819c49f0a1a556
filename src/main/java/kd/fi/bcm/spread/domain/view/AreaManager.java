/*
 * Tracks the row and column domains of each data area by sheet position, in insertion order, plus
 * a separate per-position set of deleted floating-row entries. Areas are registered with
 * addPosition and read by position, by key set or by iterator. Deletions build up through
 * addDelDynaVal until clearDynaDelVals empties them all at once. Every lookup depends on
 * PositionInfo's equals and hashCode.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * 表页的数据区域：每个区域及其行、列维域，以及浮动行动态删除的值
 */
public class AreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps the registration order, and registering the same position again replaces
     * its domains but keeps its original place.
     */
    private final Map<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> areas = new LinkedHashMap<>(8);

    private final Map<PositionInfo, Set<Tuple<String[], Object>>> delDynaVals = new HashMap<>(8);

    public void addPosition(PositionInfo pos, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        areas.put(pos, Tuple.newOne(rowDomain, colDomain));
    }

    public int getPositionSize() {
        return areas.size();
    }

    public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
        // Iterates the live entries, so the iterator's remove drops that area from this manager.
        return areas.entrySet().iterator();
    }

    public Set<PositionInfo> getPostionInfoSet() {
        // Returns the live key set, not a copy.
        return areas.keySet();
    }

    public RowDimDomain getRowDimDoman(PositionInfo pos) {
        Tuple<RowDimDomain, ColumnDimDomain> tuple = areas.get(pos);
        // Returns null for an unregistered position rather than throwing.
        return tuple == null ? null : tuple.k;
    }

    public ColumnDimDomain getColDimDomain(PositionInfo pos) {
        Tuple<RowDimDomain, ColumnDimDomain> tuple = areas.get(pos);
        return tuple == null ? null : tuple.v;
    }

    public Tuple<RowDimDomain, ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo pos) {
        // Null for an unregistered position.
        return areas.get(pos);
    }

    /**
     * 浮动行被删除时记录其(成员编码, 值)，保存时清除对应数据
     */
    public void addDelDynaVal(PositionInfo pos, String[] memberKey, Object value) {
        // Creates the position's set on first use.
        delDynaVals.computeIfAbsent(pos, p -> new HashSet<>()).add(Tuple.newOne(memberKey, value));
    }

    /**
     * Gives null, not an empty set, for a position with no recorded deletions, and the live set
     * otherwise.
     */
    public Set<Tuple<String[], Object>> getDelDynaValsByPos(PositionInfo pos) {
        return delDynaVals.get(pos);
    }

    public void clearDynaDelVals() {
        // Clears the deletions for every position while keeping the registered areas.
        delDynaVals.clear();
    }
}
