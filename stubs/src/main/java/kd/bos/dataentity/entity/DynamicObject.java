package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host platform's data object: an entity name and a map of values.
 */
public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param entityName 实体标识
     * @param keyValues  属性名与值交替排列
     */
    public DynamicObject(String entityName, Object... keyValues) {
        this.entityName = entityName;
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")
                && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return values.containsKey("name") ? getString("name") : String.valueOf(values);
    }
}
