// Stand-in for the host platform: a model's JSON-valued settings, kept in the entity store.
package kd.epm.epbs.business.paramsetting;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamSettingServiceHelper {

    /**
     * The setting {@code paramNumber} of the model, parsed from the "json" text of its
     * {@code epbs_paramsetting} row; null when there is no such row or it has no text.
     */
    public static Map<String, Object> getJSON(long modelId, String paramNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", paramNumber);
        DynamicObject row = QueryServiceHelper.queryOne("epbs_paramsetting", "json", filter.toArray());
        String json = row == null ? null : row.getString("json");
        return json == null || json.isEmpty() ? null : JSON.parseObject(json);
    }
}
