/*
 * Looks up an organization by id in bcm_entitymembertree and turns the relative currencies EC and
 * PC into actual currency numbers. It returns the organization number paired with that currency.
 */
package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;

/**
 * 成员转换：相对币种EC、PC按组织转为实际币种
 */
public final class TransMemberUtil {

    private TransMemberUtil() {
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(String cubeNumber, long orgId, String processNumber,
            String currencyNumber, long p5, long p6) {
        // This overload only resolves the model id from the cube number and delegates.
        return transOrgAndCurbyOrgId(MemberReader.findModelIdByNum(cubeNumber), orgId, processNumber, currencyNumber, p5, p6);
    }

    /**
     * 返回(组织编码, 实际币种)；EC为组织本位币，PC为上级组织本位币（根组织没有PC，为null），其他币种不变
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String processNumber,
            String currencyNumber, long p5, long p6) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "=", orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,parent,currency", filter.toArray());
        String currency = currencyNumber;
        if (CurrencyEnum.EC.getNumber().equals(currencyNumber)) {
            // EC takes the organization's own currency number.
            currency = org.getString("currency.number");
        } else if (CurrencyEnum.PC.getNumber().equals(currencyNumber)) {
            // A parent id of 0 marks a root, which has no parent currency, so PC becomes null.
            // Otherwise the parent row is read by its id alone.
            DynamicObject parent = org.getLong("parent") == 0 ? null : QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "currency", new QFilter[] { new QFilter("id", "=", org.getLong("parent")) });
            currency = parent == null ? null : parent.getString("currency.number");
        }
        // For example, org X with parent Y and currency PC yields (X, Y's currency). Any currency
        // other than EC or PC passes through unchanged.
        return Pair.onePair(org.getString("number"), currency);
    }
}
