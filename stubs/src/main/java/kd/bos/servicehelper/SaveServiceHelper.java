package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host platform's data store: entity name to saved objects, in memory.
 */
public class SaveServiceHelper {

    static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /**
     * 保存对象，主键相同的旧对象被替换
     */
    public static void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            List<DynamicObject> saved = STORE.computeIfAbsent(obj.getEntityName(), k -> new ArrayList<>());
            saved.removeIf(r -> Objects.equals(r.getPkValue(), obj.getPkValue()));
            saved.add(obj);
        }
    }
}
