/*
 * Lists member data types and names the preset dimensions whose members can carry a data type.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 成员数据类型
 */
public enum DataTypeEnum {
    CURRENCY, TXT, ENUMTP;

    /**
     * 预置维度中成员可设置数据类型的维度，按取类型的先后顺序
     */
    public static List<String> getDataTypePerSetDims(long modelId) {
        // Returns a new mutable list holding the ACCOUNT then the AUDITTRIAL dimension number.
        return new ArrayList<>(Arrays.asList(DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber()));
    }
}
