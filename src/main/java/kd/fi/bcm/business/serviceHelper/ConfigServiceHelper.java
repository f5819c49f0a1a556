/*
 * Reads boolean model configuration parameters from bcm_configsetting, by cube number or by model
 * id.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 模型配置参数（bcm_configsetting），未配置时为false
 */
public final class ConfigServiceHelper {

    private ConfigServiceHelper() {
    }

    public static boolean getBoolParam(String cubeNumber, String paramKey) {
        // Resolves the model id from the cube number and delegates to the id overload.
        return getBoolParam(MemberReader.findModelIdByNum(cubeNumber), paramKey);
    }

    public static boolean getBoolParam(long modelId, String paramKey) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", paramKey);
        // Fetches at most one row matching the model and the parameter number.
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", "value", filter.toArray());
        return config != null && config.getBoolean("value");
    }
}
