package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's query service over the in-memory store. A field is
 * "path [alias]"; a path that crosses an entry or multi-basedata collection gives one row per
 * element, as an SQL join would; a reference comes back as its id.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            fields.add(new String[]{parts[0], parts[parts.length - 1]});
        }
        List<String> paths = fields.stream().map(r -> r[0]).collect(Collectors.toList());
        Comparator<Function<String, Object>> order = (a, b) -> 0;
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            for (String orderBy : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                paths.add(parts[0]);
                Comparator<Function<String, Object>> byField = Comparator.comparing(r -> r.apply(parts[0]),
                        Comparator.nullsFirst(QFilter::compare));
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
            }
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        // The platform's query service reads the database; this stub reads only the objects
        // SaveServiceHelper holds in memory, and it filters, joins and sorts them here in Java.
        for (DynamicObject obj : SaveServiceHelper.STORE.getOrDefault(entityName, new ArrayList<>())) {
            rows.addAll(rows(obj, paths, filters));
        }
        rows.sort(order);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Function<String, Object> row : rows.subList(0, top < 0 ? rows.size() : Math.min(top, rows.size()))) {
            DynamicObject obj = new DynamicObject(entityName);
            fields.forEach(r -> obj.set(r[1], row.apply(r[0])));
            result.add(obj);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * algoKey is ignored in this stub. The set is built from the in-memory rows that query
     * returns.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        String[] names = selectFields.split(",");
        for (int i = 0; i < names.length; i++) {
            String[] parts = names[i].trim().split("\\s+");
            names[i] = parts[parts.length - 1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : query(entityName, selectFields, filters, orderBys, top)) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = obj.get(names[i]);
            }
            rows.add(row);
        }
        return DataSet.create(names, new String[names.length], rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !load(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return query(entityName, "id", filters, orderBys, top).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    /**
     * 已保存对象中至少有一行满足过滤的对象
     */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        return SaveServiceHelper.STORE.getOrDefault(entityName, new ArrayList<>()).stream()
                .filter(r -> !rows(r, new ArrayList<>(), filters).isEmpty()).collect(Collectors.toList());
    }

    /**
     * 对象满足过滤的各行：路径经过的每个集合按元素展开，每行按属性路径取值
     */
    private static List<Function<String, Object>> rows(DynamicObject obj, List<String> paths, QFilter[] filters) {
        List<String> allPaths = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            allPaths.addAll(filter.getProperties());
        }
        TreeSet<String> prefixes = new TreeSet<>(Comparator.comparing(String::length).thenComparing(r -> r));
        for (String path : allPaths) {
            for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
                prefixes.add(path.substring(0, i));
            }
        }
        List<Map<String, Object>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String prefix : prefixes) {
            List<Map<String, Object>> expanded = new ArrayList<>();
            for (Map<String, Object> binding : bindings) {
                Object value = resolve(obj, prefix, binding);
                if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                    for (Object element : (Collection<?>) value) {
                        Map<String, Object> next = new HashMap<>(binding);
                        next.put(prefix, element);
                        expanded.add(next);
                    }
                } else {
                    expanded.add(binding);
                }
            }
            bindings = expanded;
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> binding : bindings) {
            Function<String, Object> row = path -> resolve(obj, path, binding);
            if (filters == null || Arrays.stream(filters).allMatch(r -> r.test(row))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object resolve(DynamicObject obj, String path, Map<String, Object> binding) {
        Object current = obj;
        String prefix = null;
        for (String name : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix == null ? name : prefix + "." + name;
            current = binding.containsKey(prefix) ? binding.get(prefix) : ((DynamicObject) current).get(name);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }
}
