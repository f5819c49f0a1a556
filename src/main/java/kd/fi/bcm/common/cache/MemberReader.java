/*
 * Reads dimension members of a model from their member tree entities and turns each row into an
 * IDNumberTreeNode whose parent chain is loaded up to the root. Public lookups first resolve the
 * model number to its id through bcm_model, then build filters with dimFilters, which adds a
 * dimension condition only for user-defined dimensions because their members share one entity.
 * toNode is the only place where rows become nodes, so every member lookup returns null when no
 * row matches and costs one extra query per ancestor. Everything is static and keeps no state, so
 * each call queries the store again.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 读取模型的维度成员。成员存于各维度的成员树实体（DimEntityNumEnum），自定义维度的成员以dimension区分。
 */
public final class MemberReader {

    /**
     * Columns that every row passed to toNode must carry; a new node property needs its column
     * added here.
     */
    private static final String MEMBER_FIELDS = "id,number,name,longnumber,parent,isleaf,dimension";

    /**
     * Static helpers only, so there are no instances.
     */
    private MemberReader() {
    }

    /**
     * Expects an existing model number, because the queried row is read directly.
     */
    public static long findModelIdByNum(String modelNumber) {
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] { new QFilter("number", "=", modelNumber) })
                .getLong("id");
    }

    public static String findModelNumberById(long modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[] { new QFilter("id", "=", modelId) })
                .getString("number");
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String memberNumber) {
        return findByNumber(findModelIdByNum(modelNumber), dimNumber, memberNumber);
    }

    /**
     * 组织关系成员"上级_下级"按下级组织读取
     */
    public static IDNumberTreeNode findEntityMemberByNum(String cubeNumber, String entityNumber) {
        long modelId = findModelIdByNum(cubeNumber);
        // The full number is tried first, so a member whose own number contains '_' is found
        // without splitting.
        IDNumberTreeNode node = findByNumber(modelId, DimTypesEnum.ENTITY.getNumber(), entityNumber);
        // Otherwise each '_' from left to right splits the number into a parent part and a child
        // part until a match is found: for "A_B_C" it tries child "B_C" under parent "A", then
        // child "C" under parent "A_B". An '_' at index 0 never splits, and the loop ends when
        // indexOf returns -1.
        for (int i = entityNumber.indexOf('_'); node == null && i > 0; i = entityNumber.indexOf('_', i + 1)) {
            IDNumberTreeNode child = findByNumber(modelId, DimTypesEnum.ENTITY.getNumber(), entityNumber.substring(i + 1));
            // The child is accepted only if its direct parent's number equals the part before the
            // '_', so a member with the same number under another parent is not taken.
            if (child != null && child.getParent() != null && child.getParent().getNumber().equals(entityNumber.substring(0, i))) {
                node = child;
            }
        }
        return node;
    }

    public static IDNumberTreeNode findEntityMemberById(String cubeNumber, long entityId) {
        // Entity members are looked up by id within the model in the entity member tree.
        return findMemberById(findModelIdByNum(cubeNumber), DimEntityNumEnum.ENTITY.getEntityNum(), entityId);
    }

    public static IDNumberTreeNode findMemberById(String modelNumber, String memberTreeEntity, long memberId) {
        return findMemberById(findModelIdByNum(modelNumber), memberTreeEntity, memberId);
    }

    /**
     * The model condition keeps an id that belongs to another model from matching.
     */
    public static IDNumberTreeNode findMemberById(long modelId, String memberTreeEntity, long memberId) {
        return toNode(memberTreeEntity, QueryServiceHelper.queryOne(memberTreeEntity, MEMBER_FIELDS,
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("id", "=", memberId) }));
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, DimTypesEnum.SCENARIO.getNumber(), number);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, DimTypesEnum.YEAR.getNumber(), number);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, DimTypesEnum.PERIOD.getNumber(), number);
    }

    /**
     * 维度的全部成员，按成员树中的顺序
     */
    public static List<IDNumberTreeNode> getMembers(long modelId, String dimNumber) {
        // User-defined dimensions all map to the same entity, so dimFilters narrows the rows to
        // the requested dimension.
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        List<IDNumberTreeNode> nodes = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, MEMBER_FIELDS, dimFilters(modelId, dimNumber))) {
            nodes.add(toNode(entity, row));
        }
        return nodes;
    }

    /**
     * 模型的自定义维度：编码 -> 名称
     */
    public static Map<String, String> getUsetDefineDimNumberMapNameById(long modelId) {
        Map<String, String> dims = new LinkedHashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name",
                new QFilter[] { new QFilter("model", "=", modelId) })) {
            if (DimEntityNumEnum.USERDEFINED.getEntityNum().equals(DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")))) {
                dims.put(dim.getString("number"), dim.getString("name"));
            }
        }
        return dims;
    }

    /**
     * 设置了数据类型的成员："维度_成员" -> 类型；枚举类型另有"维度_成员_item" -> 枚举项的类型
     */
    public static Map<String, DataTypeEnum> getMemberDataType(long modelId, String memberTreeEntity, String dimNumber) {
        Map<String, DataTypeEnum> types = new HashMap<>(16);
        // Rows without a datatype are skipped, and itemtype is read only for rows that have one.
        // With dimNumber "Account" and member "Cash", the keys are "Account_Cash" and
        // "Account_Cash_item".
        for (DynamicObject row : QueryServiceHelper.query(memberTreeEntity, "number,datatype,itemtype", dimFilters(modelId, dimNumber))) {
            if (row.getString("datatype") != null) {
                String key = dimNumber + "_" + row.getString("number");
                // The stored text is turned into a DataTypeEnum by its constant name.
                types.put(key, DataTypeEnum.valueOf(row.getString("datatype")));
                if (row.getString("itemtype") != null) {
                    types.put(key + "_item", DataTypeEnum.valueOf(row.getString("itemtype")));
                }
            }
        }
        return types;
    }

    private static QFilter[] dimFilters(long modelId, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Only user-defined dimensions get a dimension condition, because every other dimension
        // has its own entity and the model condition alone is enough.
        if (DimEntityNumEnum.USERDEFINED.getEntityNum().equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))) {
            filter.and("dimension", "=", dimNumber);
        }
        return filter.toArray();
    }

    private static IDNumberTreeNode findByNumber(long modelId, String dimNumber, String memberNumber) {
        QFilter[] filters = dimFilters(modelId, dimNumber);
        // The number condition is added to the first filter of the array, which is the model
        // filter built by dimFilters, so all conditions are combined with and.
        filters[0].and("number", "=", memberNumber);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        return toNode(entity, QueryServiceHelper.queryOne(entity, MEMBER_FIELDS, filters));
    }

    private static IDNumberTreeNode toNode(String entity, DynamicObject row) {
        // A missing row gives null, and every member lookup passes that null on.
        if (row == null) {
            return null;
        }
        IDNumberTreeNode parent = null;
        // A parent of 0 marks a root. The parent is fetched by id alone and converted recursively,
        // so the whole chain up to the root is loaded with one query per level.
        if (row.getLong("parent") != 0) {
            parent = toNode(entity, QueryServiceHelper.queryOne(entity, MEMBER_FIELDS,
                    new QFilter[] { new QFilter("id", "=", row.getLong("parent")) }));
        }
        String dimNumber = row.getString("dimension");
        // When the row has no dimension value, the dimension is taken from the enum constant whose
        // entity matches, and the last matching constant wins.
        if (dimNumber == null) {
            for (DimEntityNumEnum e : DimEntityNumEnum.values()) {
                if (e.getEntityNum().equals(entity)) {
                    dimNumber = e.getDimNumber();
                }
            }
        }
        return new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"),
                row.getString("longnumber"), dimNumber, row.getBoolean("isleaf"), parent);
    }
}
