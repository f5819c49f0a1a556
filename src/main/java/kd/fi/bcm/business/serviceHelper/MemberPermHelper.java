/*
 * Collects the exception organization numbers set up for one configuration item of a model, read
 * from bcm_exceptorg.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成员权限
 */
public final class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * 配置项的例外组织编码（bcm_exceptorg）
     */
    public static Set<String> getExceptOrgs(long modelId, String configNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("config", "=", configNumber);
        // Duplicate rows collapse into one number, and a query with no rows gives an empty set,
        // never null.
        Set<String> orgs = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_exceptorg", "org", filter.toArray())) {
            orgs.add(row.getString("org"));
        }
        return orgs;
    }
}
