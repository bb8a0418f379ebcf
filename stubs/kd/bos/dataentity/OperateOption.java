// Stand-in for the host platform (kd.bos): named string variables handed to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> vars = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        vars.put(name, value);
    }

    public String getVariableValue(String name) {
        return vars.get(name);
    }

    public boolean containsVariable(String name) {
        return vars.containsKey(name);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> out) {
        if (!vars.containsKey(name)) {
            return false;
        }
        out.setValue(vars.get(name));
        return true;
    }

    public Map<String, String> getVariables() {
        return vars;
    }
}
