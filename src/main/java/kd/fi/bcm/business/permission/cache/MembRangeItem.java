/*
 * Captures a member plus a standard or custom range and expands it on demand through
 * QueryMemberDetailsHelper, handing each matched member to a consumer.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.function.Consumer;

import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 成员加范围（见QueryMemberDetailsHelper的范围），逐个给出范围内的成员
 */
public class MembRangeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimEntityNumber;

    private final long memberId;

    private final int rangeId;

    private final boolean custom;

    private final long modelId;

    public MembRangeItem(String dimEntityNumber, long memberId, String longNumber, String memberNumber, int rangeId, boolean custom,
        long modelId) {
        this.dimEntityNumber = dimEntityNumber;
        this.memberId = memberId;
        this.rangeId = rangeId;
        this.custom = custom;
        this.modelId = modelId;
    }

    public void matchItems(Consumer<IDNumberTreeNode> consumer) {
        // Runs the query again on each call and passes members in member-tree order. If the member
        // no longer exists, the consumer is never called.
        QueryMemberDetailsHelper.queryMembersByRange(modelId, dimEntityNumber, memberId, rangeId, custom).forEach(consumer);
    }

    /**
     * 往来组织的范围。模型中的往来组织成员不随版本变化，结果与matchItems相同。
     */
    public void matchItem4Ic(VersionParam verParam, Consumer<IDNumberTreeNode> consumer) {
        matchItems(consumer);
    }
}
