/*
 * Maps a dimension number to the entity that stores that dimension's member tree, with each
 * constant pairing the two strings. The lookup walks the constants in order and falls back to the
 * user-defined tree for any number not listed.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度 -> 成员树实体
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"), ACCOUNT("Account", "bcm_accountmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"), YEAR("Year", "bcm_fymembertree"), PERIOD("Period", "bcm_periodmembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"), PROCESS("Process", "bcm_processmembertree"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"), INTERCOMPANY("InterCompany", "bcm_icmembertree"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree"), USERDEFINED("", "bcm_userdefinedmembertree");

    private final String dimNumber;

    private final String entityNum;

    DimEntityNumEnum(String dimNumber, String entityNum) {
        this.dimNumber = dimNumber;
        this.entityNum = entityNum;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /**
     * 自定义维度的成员都在自定义成员树中
     */
    public static String getEntieyNumByNumber(String dimNumber) {
        for (DimEntityNumEnum e : values()) {
            // The match is case-sensitive and a null argument matches nothing, e.g. "Account"
            // gives bcm_accountmembertree while "account" or null gives bcm_userdefinedmembertree.
            if (e.dimNumber.equals(dimNumber)) {
                return e.entityNum;
            }
        }
        return USERDEFINED.entityNum;
    }
}
