/*
 * Gathers extension-model lookups for a model: the disabled extension models by number and name,
 * and which given column numbers are multi-select F7 fields. A field counts as multi-select F7
 * when FieldEntry finds the mf7 prefix on its storage field. fixDims also gives saveData the fixed
 * columns it copies from stored records.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 拓展数据工具
 */
public final class ExtDataUtil {

    /**
     * 拓展数据的固定维度：取自报表页面及视角，其余维度为浮动维度
     */
    public static final Set<String> fixDims = Set.of(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

    private ExtDataUtil() {
    }

    /**
     * 模型下已禁用（disabled）的拓展模型：编码 -> 名称
     */
    public static Map<String, String> getAllDisableEXTModel(long modelId) {
        Map<String, String> disabled = new HashMap<>(4);
        for (DynamicObject dy : QueryServiceHelper.query(ExtendsModel.ENTITY, "number,name",
                new QFilter("model", "=", modelId).and("disabled", "=", Boolean.TRUE).toArray())) {
            disabled.put(dy.getString("number"), dy.getString("name"));
        }
        return disabled;
    }

    /**
     * 给定拓展列中多选F7类型的列：列编码 -> 结果
     */
    public static Map<String, MultiF7Results> getMultiF7ValueByExtMems(List<String> extColNumbers, long modelId) {
        List<Long> extModelIds = new ArrayList<>(4);
        // Collects the ids of every extension model of the model, disabled ones included.
        QueryServiceHelper.query(ExtendsModel.ENTITY, "id", new QFilter[] { new QFilter("model", "=", modelId) })
                .forEach(dy -> extModelIds.add(dy.getLong("id")));
        Map<String, MultiF7Results> results = new HashMap<>(4);
        // A column number found in several extension models gives a single entry.
        QFilter filter = new QFilter("extmodel", "in", extModelIds).and("number", "in", extColNumbers);
        for (DynamicObject dy : QueryServiceHelper.query(ExtendsModel.FIELD_ENTITY, ExtendsModel.FIELD_SELECTS, filter.toArray())) {
            FieldEntry field = new FieldEntry(dy);
            if (field.isMultiF7()) {
                // The marker holds no data; callers test whether the key is present.
                results.put(field.getNumber(), new MultiF7Results());
            }
        }
        return results;
    }
}
