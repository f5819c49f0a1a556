/*
 * Maps each of ten dimension kinds to the name of the data table column that stores it.
 * searchByCode scans the constants in declaration order and returns the first whose dimension
 * entity number equals the given code. A code matching no constant gives null, so callers must
 * handle a missing column.
 */
package kd.fi.bcm.spread.model.schema;

import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 维度在数据表中的存储列
 */
public enum DimTableDef {
    ENTITY(DimEntityNumEnum.ENTITY, "fentity"), ACCOUNT(DimEntityNumEnum.ACCOUNT, "faccount"),
    SCENARIO(DimEntityNumEnum.SCENARIO, "fscenario"), YEAR(DimEntityNumEnum.YEAR, "fyear"),
    PERIOD(DimEntityNumEnum.PERIOD, "fperiod"), CURRENCY(DimEntityNumEnum.CURRENCY, "fcurrency"),
    PROCESS(DimEntityNumEnum.PROCESS, "fprocess"), AUDITTRIAL(DimEntityNumEnum.AUDITTRIAL, "faudittrail"),
    INTERCOMPANY(DimEntityNumEnum.INTERCOMPANY, "finternalcompany"), MYCOMPANY(DimEntityNumEnum.MYCOMPANY, "fmycompany");

    private final DimEntityNumEnum dim;

    private final String tblColName;

    DimTableDef(DimEntityNumEnum dim, String tblColName) {
        this.dim = dim;
        this.tblColName = tblColName;
    }

    public String getTblColName() {
        return tblColName;
    }

    /**
     * 按维度成员树实体查找，未知时为null
     */
    public static DimTableDef searchByCode(String uqCode) {
        for (DimTableDef def : values()) {
            if (def.dim.getEntityNum().equals(uqCode)) {
                return def;
            }
        }
        return null;
    }
}
