/*
 * Serializable member contract. The number is the only property with a setter, so it may change
 * after the member is built.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * 维度成员
 */
public interface IDimMember extends Serializable {

    IDimension getDimension();

    String getNumber();

    void setNumber(String number);

    String getName();

    long getId();

    /**
     * 临时成员所在的单元格不保存，也不参与查询
     */
    boolean isTemp();

    /**
     * 组织的"上级_下级"编码，未设置时为null
     */
    String getPar_SonNum();
}
