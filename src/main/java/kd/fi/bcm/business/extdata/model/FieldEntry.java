/*
 * An immutable copy of one field row. Its type checks look only at the storage field prefix. A
 * null storage field makes all three checks false, so such a field is handled as text.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拓展模型的一个字段（bcm_extendsmodelfield）。存储字段以num开头为数值，以date开头为日期，以mf7开头为多选F7，其余为文本。
 */
public class FieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    private final String storageField;

    private final boolean necessary;

    private final boolean uniqueCheck;

    /**
     * Values are read once here; later changes to the row do not affect this entry.
     */
    public FieldEntry(DynamicObject row) {
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.storageField = row.getString("storagefield");
        this.necessary = row.getBoolean("isnecessary");
        this.uniqueCheck = row.getBoolean("uniquecheck");
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getStorageField() {
        return storageField;
    }

    /**
     * 必录项
     */
    public boolean getIsNecessary() {
        return necessary;
    }

    /**
     * 参与唯一性校验
     */
    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    public boolean isNumeric() {
        // The prefixes are tested independently, so any storage field starting with "num" counts
        // as numeric.
        return storageField != null && storageField.startsWith("num");
    }

    public boolean isDate() {
        return storageField != null && storageField.startsWith("date");
    }

    public boolean isMultiF7() {
        return storageField != null && storageField.startsWith("mf7");
    }
}
