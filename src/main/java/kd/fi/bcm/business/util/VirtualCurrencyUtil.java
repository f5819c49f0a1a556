/*
 * Builds two currency entries for an organization, its own currency first and its parent's second.
 * Each entry is a new bcm_entitymembertree object carrying only the currency.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的虚拟币种：第一个为组织本位币（EC），第二个为上级组织本位币（PC）。顶级组织的上级是维度根节点，
 * 根节点没有币种，所以顶级组织的PC为空（null）；只有维度根节点自身的PC取其本位币
 */
public final class VirtualCurrencyUtil {

    private VirtualCurrencyUtil() {
    }

    public static List<DynamicObject> getVirtualCurr(Object orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency,parent",
                new QFilter[] { new QFilter("id", "=", orgId) });
        // A parent id of 0 makes the organization its own parent, so both entries carry its own
        // currency.
        DynamicObject parent = org.getLong("parent") == 0 ? org
                : QueryServiceHelper.queryOne("bcm_entitymembertree", "currency,parent",
                        new QFilter[] { new QFilter("id", "=", org.getLong("parent")) });
        List<DynamicObject> currs = new ArrayList<>(2);
        // The order is fixed: index 0 holds the organization's currency and index 1 the parent's.
        for (DynamicObject owner : new DynamicObject[] { org, parent }) {
            DynamicObject curr = new DynamicObject("bcm_entitymembertree");
            curr.set("currency", owner.getDynamicObject("currency"));
            currs.add(curr);
        }
        return currs;
    }
}
