/*
 * Lays out a report template on a sheet from a row-dimension domain and a column-dimension domain.
 * Row dimensions fill the left columns, one column per dimension, with their names in the top
 * corner rows. Column dimensions fill the top rows, one row per dimension, and the remaining block
 * becomes the data area. Members of each dimension repeat in a nested cross-product pattern with
 * merged spans. Each data cell then copies the members from the header cells in its row and
 * column, so the steps must run in this order: extend the structures, check them, size the sheet,
 * build the row headers, build the column headers, then build the data area.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.SpanInfo;

/**
 * @formatter:off
 * ViewTemplateBuilder构造器实现报表模板生成工作。
 *
 * RowDimDomain：行维域。决定行template层次结构。
 * ColumnDimDomain：列维域。决定列template层次结构。
 * 
 * @formatter:on
 */
public class ViewTemplateBuilder extends AbstractBuilder {
    public ViewTemplateBuilder(Sheet sheet, FilterView filter, RowDimDomain rowDimDoman, ColumnDimDomain _colDimDomain) {
        super(sheet, filter, rowDimDoman, _colDimDomain);
    }

    @Override
    public void buildStruct() {
        buildTable();
    }

    /**
     * @formatter:off
     * 构造template过程。
     * @formatter:on
     */
    private void buildTable() {
        // 根据行维和列维扩充该节点的结构以及相关核心信息。
        this._rowDimDomain.extendStructure();
        // Both domains are extended before their span counts are read, because every later step
        // sizes itself from those counts.
        this._colDimDomain.extendStructure();

        if (!IsOkByCheckCondition())
            throw new RuntimeException(ResManager.loadKDString("行列维不允许为空。", "ViewTemplateBuilder_0", "fi-bcm-report", new Object[0]));

        // The sheet gets the corner, header and data blocks together. For example, a row domain of
        // 6 rows by 2 columns with a column domain of 2 rows by 4 columns gives 8 rows and 6
        // columns.
        int maxRows = _rowDimDomain.getSpanInfo().getRowcount() + _colDimDomain.getSpanInfo().getRowcount(), maxColumns = _rowDimDomain.getSpanInfo().getColcount() + _colDimDomain.getSpanInfo().getColcount();

        _sheet.addRows(maxRows);
        _sheet.addColumns(maxColumns);

        // 通过行维模板域创建cell
        buildRowDimDomain();

        // 通过列维模板域创建cell
        buildColDimDomain();

        // 通过行维模板域、列维模板域值构建数据区值。
        buildDataDomain();
    }

    /**
     * @formatter:off
     * 通过行维模板域构建sheet cell。
     * @formatter:on
     */
    private void buildRowDimDomain() {
        // The corner block is as tall as the column domain and as wide as the row domain. Each of
        // its columns shows the matching row dimension's name in every corner row, sharing one
        // span of titleSpanRowCount by 1 when there is more than one row.
        int titleSpanRowCount = this._colDimDomain.getSpanInfo().getRowcount(), colCount = this._rowDimDomain.getSpanInfo().getColcount();

        for (int i = 0; i < colCount; i++) {
            // title合并单元处理。
            SpanInfo spanInfo = null;
            if (titleSpanRowCount > 1) {
                spanInfo = new SpanInfo();
                spanInfo.setRowcount(titleSpanRowCount);
                spanInfo.setColcount(1);
            }
            for (int k = 0; k < titleSpanRowCount; k++) {
                Cell cell = this._sheet.getCell(k, i);
                if (spanInfo != null) {
                    cell.setSpanInfo(spanInfo);
                }
                cell.setValue(this._rowDimDomain.getDimension(i).getName());
            }
        }

        // 行维数据构建，逐列处理每个行维。
        int rowCount = this._rowDimDomain.getSpanInfo().getRowcount(), divCount = 1;

        // divCount is the product of the member counts of row dimensions 0 through c, so spanRows
        // shrinks for deeper dimensions. Example: dimension 0 with members A, B, dimension 1 with
        // x, y, z, and rowCount 6. For c=0, divCount=2, spanRows=3 and times=1, so A covers three
        // rows and B the next three. For c=1, divCount=6, spanRows=1 and times=2, so x, y, z
        // repeat twice without spans. The pattern divides evenly when rowCount equals the product
        // of all member counts.
        for (int c = 0; c < colCount; c++) {
            divCount *= this._rowDimDomain.getDimension(c).getMembers().size();

            int members = this._rowDimDomain.getDimension(c).getMembers().size(), spanRows = rowCount / divCount;

            // 起始行号
            int startRow = titleSpanRowCount, times = rowCount / (members * spanRows);

            for (int time = 0; time < times; time++) {
                for (int k = 0; k < members; k++) {
                    SpanInfo spanInfo = null;
                    if (spanRows > 1) {
                        spanInfo = new SpanInfo();
                        spanInfo.setRowcount(spanRows);
                        spanInfo.setColcount(1);
                    }

                    // Every row under a span gets the name and the member, not only the first row,
                    // because buildDataDomain reads the member from the header cell in each data
                    // row.
                    for (int r = startRow, end = startRow + spanRows; r < end; r++) {
                        Cell cell = this._sheet.getCell(r, c);
                        cell.setValue(this._rowDimDomain.getDimension(c).getMembers().get(k).getName());
                        // 将member存入单元格中。
                        cell.addDim2UserObject(this._rowDimDomain.getDimension(c).getMembers().get(k));
                        if (spanInfo != null) {
                            cell.setSpanInfo(spanInfo);
                        }
                    }
                    // 更新该行开始值
                    startRow += spanRows;
                }
            }
        }
    }

    /**
     * @formatter:off
     * 通过列维模板域构建sheet cell。
     * @formatter:on
     */
    private void buildColDimDomain() {
        // Mirrors the row layout along the columns. Column dimension r occupies sheet row r, and
        // its members repeat across colCount columns. Example: two dimensions with 2 members each
        // and colCount 4 give spanCol 2 with times 1 for r=0, then spanCol 1 with times 2 for r=1.
        int rowCount = this._colDimDomain.getSpanInfo().getRowcount(), colCount = this._colDimDomain.getSpanInfo().getColcount(), divCount = 1;

        for (int r = 0; r < rowCount; r++) {
            divCount *= this._colDimDomain.getDimension(r).getMembers().size();

            // startCol restarts for each dimension just to the right of the row-header columns.
            int members = this._colDimDomain.getDimension(r).getMembers().size(), spanCol = colCount / divCount, times = colCount / (members * spanCol), startCol = this._rowDimDomain.getSpanInfo().getColcount();

            for (int time = 0; time < times; time++) {
                for (int k = 0; k < members; k++) {
                    SpanInfo spanInfo = null;
                    if (spanCol > 1) {
                        spanInfo = new SpanInfo();
                        spanInfo.setRowcount(1);
                        spanInfo.setColcount(spanCol);
                    }

                    for (int c = startCol, end = startCol + spanCol; c < end; c++) {
                        Cell cell = this._sheet.getCell(r, c);
                        cell.setValue(this._colDimDomain.getDimension(r).getMembers().get(k).getName());
                        // 将member存入单元格中。
                        cell.addDim2UserObject(this._colDimDomain.getDimension(r).getMembers().get(k));
                        if (spanInfo != null) {
                            cell.setSpanInfo(spanInfo);
                        }
                    }

                    // 更新该列下次开始值。
                    startCol += spanCol;
                }
            }
        }

    }

    /**
     * @formatter:off
     * 通过行维模板域、列维模板域值构建数据区值. 注意：此函数调用必须在行维模板域、列维模板域执行完后执行。
     * @formatter:on
     */
    private void buildDataDomain() {
        // 行、列起始下标、结束下标位置。
        int drStart = this._colDimDomain.getSpanInfo().getRowcount(), drEnd = this._rowDimDomain.getSpanInfo().getRowcount() + drStart, dcStart = this._rowDimDomain.getSpanInfo().getColcount(), dcEnd = this._colDimDomain.getSpanInfo().getColcount() + dcStart, rcStart = 0, rcEnd = this._rowDimDomain.getSpanInfo().getColcount() + rcStart, crStart = 0, crEnd = this._colDimDomain.getSpanInfo().getRowcount() + crStart;

        // Every data cell collects the members from all row-header cells in its own row and all
        // column-header cells in its own column. With a 2 by 2 corner, cell (2,2) copies from
        // (2,0), (2,1), (0,2) and (1,2).
        for (int dr = drStart; dr < drEnd; dr++) {
            for (int dc = dcStart; dc < dcEnd; dc++) {
                Cell cell = this._sheet.getCell(dr, dc);
                // 获取所有行上对应的member。
                for (int rc = rcStart; rc < rcEnd; rc++) {
                    cell.copyDimMember2UserObject(this._sheet.getCell(dr, rc));
                }
                // 获取所有列上对应的member。
                for (int cr = crStart; cr < crEnd; cr++) {
                    cell.copyDimMember2UserObject(this._sheet.getCell(cr, dc));
                }
                // 标记为数据区单元格
                cell.setMdDataDomain(true);
            }
        }
    }

    /**
     * The template is accepted only when both domains span at least one row and one column.
     */
    private boolean IsOkByCheckCondition() {
        SpanInfo span;
        span = this._rowDimDomain.getSpanInfo();
        if (span.getRowcount() > 0 && span.getColcount() > 0) {
            span = this._colDimDomain.getSpanInfo();
            if (span.getRowcount() > 0 && span.getColcount() > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
}
