package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the shared treasury library's loading of whole objects, references as objects.
 */
public class TmcDataServiceHelper {

    /**
     * selectFields is ignored in this stub, so each object comes back whole as saved, whereas the
     * library loads only the named properties.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> objects = QueryServiceHelper.load(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        QueryServiceHelper.load(entityName, filters).forEach(r -> objects.put(r.getPkValue(), r));
        return objects;
    }
}
