/*
 * Holds one report's workbook, its data areas and its filter together as a single serializable
 * object. All three are final and created with the object, so each getter always returns the same
 * instance. getExtEntityHeadCol looks only at the first sheet of the workbook.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 一张报表：工作簿、数据区域及过滤区
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Book book = new Book();

    private final AreaManager areaManager = new AreaManager();

    private final FilterView filter = new FilterView();

    private boolean sheetOnlyRead;

    public Book getBook() {
        return book;
    }

    public AreaManager getAreaManager() {
        return areaManager;
    }

    public FilterView getFilter() {
        return filter;
    }

    public boolean isSheetOnlyRead() {
        return sheetOnlyRead;
    }

    /**
     * 拓展区域表头行（区域上一行）中拓展列编码为Entity的列，没有时为-1
     */
    public Integer getExtEntityHeadCol(PositionInfo pos) {
        RangeModel range = new RangeModel(pos.getAreaRange());
        // The header is the row just above the area's first row. Math.max clamps it at 0, so an
        // area that starts on row 0 scans its own first row instead of row -1.
        for (Cell cell : book.getSheet(0).getRow(Math.max(range.getY_start() - 1, 0))) {
            // Only cells whose column lies between the area's start and end columns, inclusive,
            // can match. The first match in the row's iteration order is returned.
            if (range.getX_start() <= cell.getCol() && cell.getCol() <= range.getX_end() && "Entity".equals(cell.getEXTColNumber())) {
                return cell.getCol();
            }
        }
        return -1;
    }
}
