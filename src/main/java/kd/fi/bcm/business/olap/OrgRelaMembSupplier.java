/*
 * Resolves member keys for one report context. The keys CurrentScenario, CurrentYear and
 * CurrentPeriod return the fixed values given to the constructor. Any other key is treated as an
 * organization number and turned into a parent_child relation member.
 */
package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 组织关系成员提供者：报表的模型、主组织及当前场景、年、期间。组织映射为"上级_下级"关系成员，
 * CurrentScenario、CurrentYear、CurrentPeriod映射为当前成员。
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private static final long serialVersionUID = 1L;

    private final String modelNumber;

    private final long modelId;

    private final long mainOrgId;

    private final String scenario;

    private final String year;

    private final String period;

    public OrgRelaMembSupplier(String modelNumber, long mainOrgId, String scenario, String year, String period) {
        this.modelNumber = modelNumber;
        // The model id is resolved once here from the number and kept for get_modelId.
        this.modelId = MemberReader.findModelIdByNum(modelNumber);
        this.mainOrgId = mainOrgId;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
    }

    @Override
    public String access(String key) {
        // A switch on a String throws NullPointerException when the key is null.
        switch (key) {
            case "CurrentScenario":
                return scenario;
            case "CurrentYear":
                return year;
            case "CurrentPeriod":
                return period;
            default:
                IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, key);
                // Unknown numbers and members without a parent come back unchanged. Otherwise, a
                // key B whose parent is A gives A_B.
                return org == null || org.getParent() == null ? key : org.getParent().getNumber() + "_" + org.getNumber();
        }
    }

    public long get_modelId() {
        return modelId;
    }

    public long get_mainOrgId() {
        return mainOrgId;
    }

    @Override
    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String getCurrentScenario() {
        return scenario;
    }

    @Override
    public String getCurrentYear() {
        return year;
    }

    @Override
    public String getCurrentPeriod() {
        return period;
    }
}
