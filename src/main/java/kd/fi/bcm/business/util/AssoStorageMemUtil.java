/*
 * Loads every association of a model from bcm_assomember into a Guava table keyed by dimension and
 * member, with the associated member number as the cell value.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 成员关联存储：数据实际存放的关联成员（bcm_assomember）
 */
public final class AssoStorageMemUtil {

    private AssoStorageMemUtil() {
    }

    /**
     * (维度编码, 成员编码) -> 关联成员编码；没有关联时为空表
     */
    public static Table<String, String, String> getAllAssoMembers(String cubeNumber) {
        Table<String, String, String> table = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query("bcm_assomember", "dimension,member,assomember",
                new QFilter[] { new QFilter("model", "=", MemberReader.findModelIdByNum(cubeNumber)) })) {
            // Table.put replaces an earlier value, so if two rows share a dimension and member,
            // the last one read wins. HashBasedTable rejects nulls, so a row with a null field
            // makes put throw.
            table.put(row.getString("dimension"), row.getString("member"), row.getString("assomember"));
        }
        return table;
    }
}
