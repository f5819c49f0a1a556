/*
 * Column-header domain whose extendStructure sets the span from the current dimensions, e.g.
 * dimensions with 3 and 4 members give 2 rows by 12 columns.
 */
package kd.fi.bcm.spread.domain;

/**
 * 列维域：行数为维度数，列数为各维成员数之积
 */
public class ColumnDimDomain extends Domain {

    private static final long serialVersionUID = 1L;

    public void extendStructure() {
        getSpanInfo().setRowcount(getDimensions().size());
        getSpanInfo().setColcount(memberProduct());
    }
}
