/*
 * Loads one extension model's field definitions in query order. They are available as a copied
 * list, or through getFields as a map from field number to field for a model and an extension
 * model number.
 */
package kd.fi.bcm.business.extdata.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拓展数据模型（bcm_extendsmodel）及其字段（bcm_extendsmodelfield，按存储顺序）
 */
public class ExtendsModel {

    public static final String ENTITY = "bcm_extendsmodel";

    public static final String FIELD_ENTITY = "bcm_extendsmodelfield";

    public static final String FIELD_SELECTS = "number,name,storagefield,isnecessary,uniquecheck";

    private final List<FieldEntry> fields = new ArrayList<>(8);

    public ExtendsModel(long id) {
        // Fields are loaded once, in the constructor; later changes to the stored fields are not
        // reflected.
        for (DynamicObject row : QueryServiceHelper.query(FIELD_ENTITY, FIELD_SELECTS, new QFilter[] { new QFilter("extmodel", "=", id) })) {
            fields.add(new FieldEntry(row));
        }
    }

    /**
     * 字段列表的副本，调用方可修改
     */
    public List<FieldEntry> getFieldEntry() {
        return new ArrayList<>(fields);
    }

    /**
     * 模型下某拓展模型的字段：编码 -> 字段；没有该拓展模型时为空
     */
    public static Map<String, FieldEntry> getFields(long modelId, String extModelNumber) {
        Map<String, FieldEntry> map = new LinkedHashMap<>(8);
        DynamicObject dy = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter("model", "=", modelId).and("number", "=", extModelNumber).toArray());
        // An unknown extension model number gives an empty map, never null.
        if (dy != null) {
            // If a field number repeats, the later field wins but keeps the first one's position
            // in the map.
            new ExtendsModel(dy.getLong("id")).fields.forEach(f -> map.put(f.getNumber(), f));
        }
        return map;
    }
}
