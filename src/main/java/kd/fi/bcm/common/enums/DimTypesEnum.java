/*
 * Lists the system dimensions with the number string getNumber returns for comparison with a
 * dimension's number, e.g. MYCOMPANY gives "MyCompany".
 */
package kd.fi.bcm.common.enums;

/**
 * 系统维度
 */
public enum DimTypesEnum {
    ENTITY("Entity"), ACCOUNT("Account"), SCENARIO("Scenario"), YEAR("Year"), PERIOD("Period"), CURRENCY("Currency"),
    PROCESS("Process"), AUDITTRIAL("AuditTrail"), INTERCOMPANY("InterCompany"), MYCOMPANY("MyCompany");

    private final String number;

    DimTypesEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
