package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host platform's report filter: its items by name.
 */
public class FilterInfo {

    private final Map<String, Object> filterItems = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.put(propName, value);
    }

    public Map<String, Object> getFilterItems() {
        return filterItems;
    }
}
