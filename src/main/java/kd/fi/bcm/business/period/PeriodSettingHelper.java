/*
 * Reads one status flag from bcm_periodstatus for an organization in a given model, scenario, year
 * and period.
 */
package kd.fi.bcm.business.period;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 期间设置：组织在场景、年、期间下的状态（bcm_periodstatus）
 */
public final class PeriodSettingHelper {

    private PeriodSettingHelper() {
    }

    /**
     * 组织在该场景、年、期间下的状态字段（如datastatus）是否为打开；没有设置时为打开。
     * 组织可为"上级_下级"关系成员，按下级组织判断。
     */
    public static boolean checkPeriodStatus(long modelId, String entityNumber, long scenarioId, long yearId,
            long periodId, String statusField) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), entityNumber);
        QFilter filter = new QFilter("model", "=", modelId);
        // Uses the resolved member's own number, and falls back to the raw entity number when the
        // member cannot be resolved.
        filter.and("entity", "=", org == null ? entityNumber : org.getNumber());
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        // Only the requested status field is selected, so statusField must name a boolean column
        // of the period status row.
        DynamicObject status = QueryServiceHelper.queryOne("bcm_periodstatus", statusField, filter.toArray());
        // A missing row counts as open. Otherwise the stored flag decides.
        return status == null || status.getBoolean(statusField);
    }
}
