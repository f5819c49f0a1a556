/*
 * Looks up a dimension's display name in bcm_dimension by model id and dimension number.
 */
package kd.fi.bcm.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表模板工具
 */
public final class TemplateUtil {

    private TemplateUtil() {
    }

    /**
     * 模型中维度的名称
     */
    public static String getDimName(long modelId, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimNumber);
        // Reads the name from the single row matching the model and number.
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filter.toArray()).getString("name");
    }
}
