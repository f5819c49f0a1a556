/*
 * Expands a base member and a range code into the members they cover. queryMembersByRange does the
 * work: it finds the base member by id, then walks every member of that member's dimension. It
 * keeps those matching a standard range through inRange or, for custom ranges, the comma-separated
 * numbers stored in bcm_definedrange. The two wrappers that return numbers parse the model id from
 * a String and map the result to member numbers.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * 按成员范围展开成员。标准范围：0本身，1下级，2本身及下级，3所有下级，4本身及所有下级，5所有明细下级；
 * 自定义范围的rangeId为bcm_definedrange（id、model、members：逗号分隔的成员编码）的id。
 */
public final class QueryMemberDetailsHelper {

    public static final int SELF = 0;

    public static final int CHILDREN = 1;

    public static final int SELF_AND_CHILDREN = 2;

    public static final int DESCENDANTS = 3;

    public static final int SELF_AND_DESCENDANTS = 4;

    public static final int LEAF_DESCENDANTS = 5;

    private QueryMemberDetailsHelper() {
    }

    /**
     * 自定义范围内的成员编码
     */
    public static Collection<String> getMemberIdsByDefinedRange4Number(String dimEntityNumber, long memberId, String memberNumber,
        int rangeId, String modelId, DetailTypeEnum type) {
        // Long.parseLong throws NumberFormatException when modelId is not a number.
        return numbers(queryMembersByRange(Long.parseLong(modelId), dimEntityNumber, memberId, rangeId, true));
    }

    /**
     * 标准范围内的成员编码
     */
    public static Collection<String> queryMemberNumbersByRange(String dimEntityNumber, long memberId, String memberNumber,
        int rangeId, String modelId, DetailTypeEnum type) {
        return numbers(queryMembersByRange(Long.parseLong(modelId), dimEntityNumber, memberId, rangeId, false));
    }

    /**
     * 成员加范围对应的成员，按成员树顺序；成员不存在时为空
     */
    public static List<IDNumberTreeNode> queryMembersByRange(long modelId, String dimEntityNumber, long memberId, int rangeId,
        boolean custom) {
        IDNumberTreeNode base = MemberReader.findMemberById(modelId, dimEntityNumber, memberId);
        List<IDNumberTreeNode> matched = new ArrayList<>(16);
        // An unknown base member gives an empty, mutable list, never null. This holds for custom
        // ranges too, because the dimension comes from the base member.
        if (base == null) {
            return matched;
        }
        Set<String> defined = new HashSet<>(16);
        if (custom) {
            DynamicObject range = QueryServiceHelper.queryOne("bcm_definedrange", "members",
                    new QFilter("model", "=", modelId).and("id", "=", rangeId).toArray());
            if (range != null && range.getString("members") != null) {
                // Each number is trimmed, so "A, B" matches A and B. A missing row or null members
                // leaves the set empty, and then nothing matches.
                Arrays.stream(range.getString("members").split(",")).map(String::trim).forEach(defined::add);
            }
        }
        // Results follow the order in which getMembers returns the dimension's members.
        for (IDNumberTreeNode node : MemberReader.getMembers(modelId, base.getDimNumber())) {
            if (custom ? defined.contains(node.getNumber()) : inRange(base, node, rangeId)) {
                matched.add(node);
            }
        }
        return matched;
    }

    private static boolean inRange(IDNumberTreeNode base, IDNumberTreeNode node, int rangeId) {
        boolean self = node.getId() == base.getId();
        boolean child = node.getParent() != null && node.getParent().getId() == base.getId();
        boolean descendant = false;
        // Walks up the parent chain and stops at the first ancestor equal to the base. With A > B
        // > C and base A, C is a descendant but not a child.
        for (IDNumberTreeNode p = node.getParent(); p != null && !descendant; p = p.getParent()) {
            descendant = p.getId() == base.getId();
        }
        switch (rangeId) {
            case SELF:
                return self;
            case CHILDREN:
                return child;
            case SELF_AND_CHILDREN:
                return self || child;
            case DESCENDANTS:
                return descendant;
            case SELF_AND_DESCENDANTS:
                return self || descendant;
            case LEAF_DESCENDANTS:
                // The base itself is left out even when it is a leaf.
                return descendant && node.isLeaf();
            default:
                // Unknown range codes match nothing, so the result is empty.
                return false;
        }
    }

    private static List<String> numbers(List<IDNumberTreeNode> nodes) {
        return nodes.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList());
    }
}
