/*
 * Base for the row, column, page and viewpoint domains: keeps an ordered list of dimensions and
 * one SpanInfo that subclasses size from them. Dimensions are appended in call order, and
 * getDimensions exposes the live list, so callers can change it directly.
 */
package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.SpanInfo;

/**
 * 维度域：有序的维度，每个维度带选中的成员
 */
public abstract class Domain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>(8);

    private final SpanInfo spanInfo = new SpanInfo();

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public IDimension getDimension(int index) {
        return dimensions.get(index);
    }

    /**
     * 按维度、成员顺序的全部成员（不含null），是域自己的成员对象
     */
    public List<IDimMember> getAllMembers() {
        List<IDimMember> members = new ArrayList<>(16);
        for (IDimension d : dimensions) {
            // Null slots in a dimension's member list are skipped, so the count can be less than
            // the sum of the list sizes.
            for (IDimMember m : d.getMembers()) {
                if (m != null) {
                    members.add(m);
                }
            }
        }
        return members;
    }

    public SpanInfo getSpanInfo() {
        return spanInfo;
    }

    /**
     * 各维度成员数之积
     */
    protected int memberProduct() {
        // An empty domain gives 0, not 1, and a dimension with no members makes the whole product
        // 0, e.g. 3×0×2; null slots count here, unlike in getAllMembers.
        int product = dimensions.isEmpty() ? 0 : 1;
        for (IDimension d : dimensions) {
            product *= d.getMembers().size();
        }
        return product;
    }
}
