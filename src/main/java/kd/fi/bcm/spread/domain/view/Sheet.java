/*
 * Stores cells sparsely in a sorted map of rows, each holding a sorted map of columns, and tracks
 * logical row and column counts apart from the cells that exist. getCell is the only place that
 * creates cells, and it widens the counts to cover the index it is given. Reads through getCell or
 * a creating iteration therefore grow the sheet, while non-creating reads walk only existing cells
 * through sorted sub-maps. A string-keyed user-object map carries sheet-level data.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 表页：按行列下标（从0开始）存放的单元格，单元格按需创建
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * TreeMaps keep rows and columns in ascending order, which getRow and the range scans rely on.
     */
    private final TreeMap<Integer, TreeMap<Integer, Cell>> cells = new TreeMap<>();

    private int rowCount;

    private int colCount;

    private final Map<String, Object> userObject = new HashMap<>(8);

    public void addRows(int count) {
        // Only moves the count and creates no cells; a negative count lowers it.
        rowCount += count;
    }

    public void addColumns(int count) {
        colCount += count;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return colCount;
    }

    public Cell getCell(int row, int col) {
        // e.g. on an empty sheet getCell(4, 2) sets the counts to 5 rows and 3 columns; counts
        // only grow here.
        rowCount = Math.max(rowCount, row + 1);
        colCount = Math.max(colCount, col + 1);
        return cells.computeIfAbsent(row, r -> new TreeMap<>()).computeIfAbsent(col, c -> new Cell(row, col));
    }

    /**
     * 行中已有的单元格，按列顺序
     */
    public List<Cell> getRow(int row) {
        // Returns a copy of the existing cells; a row with no cells gives an empty list and
        // creates nothing.
        return new ArrayList<>(cells.getOrDefault(row, new TreeMap<>()).values());
    }

    /**
     * fill为true时补齐该行每一列的单元格
     */
    public List<Cell> getRow(int row, boolean fill) {
        if (!fill) {
            return getRow(row);
        }
        List<Cell> list = new ArrayList<>(colCount);
        // end holds colCount from before the loop, and getCell cannot raise it here since c stays
        // below it.
        for (int c = 0, end = colCount; c < end; c++) {
            list.add(getCell(row, c));
        }
        return list;
    }

    /**
     * 行列范围均包含两端
     */
    public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<Cell> action) {
        for (int r = rowStart; r <= rowEnd; r++) {
            for (int c = colStart; c <= colEnd; c++) {
                // Every call goes through getCell, so each cell in the rectangle is created and
                // the counts widen to rowEnd+1 and colEnd+1.
                action.accept(getCell(r, c));
            }
        }
    }

    /**
     * range为null时为整个表页；create为false时只遍历已有的单元格
     */
    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> action) {
        // A null range spans rows 0..rowCount-1 and columns 0..colCount-1, e.g. 5 rows give rows
        // 0..4.
        int rowStart = range == null ? 0 : range.getY_start(), rowEnd = range == null ? rowCount - 1 : range.getY_end();
        int colStart = range == null ? 0 : range.getX_start(), colEnd = range == null ? colCount - 1 : range.getX_end();
        if (create) {
            iteratorRangeCells(rowStart, rowEnd, colStart, colEnd, action);
            return;
        }
        // Cells are collected first and the action runs afterwards, so an action that calls
        // getCell cannot change the maps while they are being walked.
        List<Cell> existing = new ArrayList<>(16);
        cells.subMap(rowStart, true, rowEnd, true).values()
                .forEach(row -> existing.addAll(row.subMap(colStart, true, colEnd, true).values()));
        existing.forEach(action);
    }

    /**
     * 有用户修改过的单元格的行
     */
    public Set<Integer> getChangedRows() {
        Set<Integer> rows = new TreeSet<>();
        // findAny stops at the first changed cell in each row, and the TreeSet returns the rows
        // sorted.
        cells.forEach((r, row) -> row.values().stream().filter(Cell::isChangeVal).findAny().ifPresent(c -> rows.add(r)));
        return rows;
    }

    public Map<String, Object> getUserObject() {
        // Returns the live map shared with callers; EDFormulaUtil stores its formula map here
        // under SUMDATA.
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }
}
