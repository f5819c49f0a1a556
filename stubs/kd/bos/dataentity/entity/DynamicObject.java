// Stand-in for the host platform: a record of an entity, kept as a property map.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named-property record of one entity. A dotted name such as {@code currency.number}
 * is first looked up as a flat key (query results store it so), else read through the
 * referenced object stored under {@code currency}.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** A shallow copy: same entity name and property values. Used by the entity store. */
    DynamicObject(DynamicObject other) {
        this(other.entityName);
        values.putAll(other.values);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(prop.substring(0, dot));
        String rest = prop.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // A reference kept as a plain id: "model.id" is that id.
        return "id".equals(rest) ? head : null;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
