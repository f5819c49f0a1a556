/*
 * Row-header domain; extendStructure with dimensions of 3 and 4 members gives 12 rows by 2
 * columns.
 */
package kd.fi.bcm.spread.domain;

/**
 * 行维域：行数为各维成员数之积，列数为维度数
 */
public class RowDimDomain extends Domain {

    private static final long serialVersionUID = 1L;

    public void extendStructure() {
        getSpanInfo().setRowcount(memberProduct());
        getSpanInfo().setColcount(getDimensions().size());
    }
}
