package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host platform's form data model: the filter field values of a report. A
 * checkbox starts false and the rest empty; a change of value is handed to the listener.
 */
public class FormModel {

    private final String formId;

    /**
     * 字段 -> 类型[ 实体]，如 "multibasedata bos_org"
     */
    private final Map<String, String> fields;

    private final Map<String, Object> values = new HashMap<>();

    private final Consumer<PropertyChangedArgs> listener;

    public FormModel(String formId, Map<String, String> fields, Consumer<PropertyChangedArgs> listener) {
        this.formId = formId;
        this.fields = fields;
        this.listener = listener;
        fields.forEach((k, v) -> values.put(k, "checkbox".equals(v) ? Boolean.FALSE : null));
    }

    public IMetadata getDataEntityType() {
        return () -> formId;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * 基础资料取对象或其主键，多选基础资料取对象或主键的集合或数组
     */
    public void setValue(String key, Object value) {
        String[] kind = fields.get(key).split(" ");
        if ("basedata".equals(kind[0]) && value != null && !(value instanceof DynamicObject)) {
            value = find(kind[1], value);
        } else if ("multibasedata".equals(kind[0]) && value != null) {
            DynamicObjectCollection elements = new DynamicObjectCollection();
            for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                elements.add(new DynamicObject(kind[1], "fbasedataid", item instanceof DynamicObject ? item : find(kind[1], item)));
            }
            value = elements;
        }
        Object old = values.put(key, value);
        if (!Objects.equals(old, value)) {
            listener.accept(new PropertyChangedArgs(() -> key));
        }
    }

    private static DynamicObject find(String entityName, Object id) {
        return QueryServiceHelper.load(entityName, new QFilter("id", "=", id).toArray()).stream().findFirst().orElse(null);
    }
}
