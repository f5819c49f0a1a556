/*
 * Reads a model's dimension numbers from bcm_dimension in query order and returns them in a new
 * list. A model without dimensions yields an empty list.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度服务
 */
public final class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /**
     * 模型下全部维度的编码，按模型的维度顺序（bcm_dimension中的顺序）；返回可修改的列表
     */
    public static List<String> getAllDim(long modelId) {
        List<String> dims = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[] { new QFilter("model", "=", modelId) })) {
            // Only the number column is selected, so only that value can be read here.
            dims.add(dim.getString("number"));
        }
        return dims;
    }
}
