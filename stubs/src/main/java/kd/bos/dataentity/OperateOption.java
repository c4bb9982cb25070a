package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host platform's operation options: the variables an operation carries.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
