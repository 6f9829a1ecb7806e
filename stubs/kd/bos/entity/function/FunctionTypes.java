// Stand-in for the Kingdee Cosmic platform: the formula functions by group, and their XML form.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionTypes {
    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    /** The platform's functions. */
    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        types.groups.put("聚合函数", Arrays.asList("count", "sum", "max", "min", "avg"));
        types.groups.put("数学函数", Arrays.asList("abs", "round"));
        return types;
    }

    /** Group name → function names; a caller may fill a new instance. */
    public Map<String, List<String>> getGroups() {
        return groups;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        types.groups.forEach((group, names) -> {
            xml.append("<FunctionType name=\"").append(group).append("\">");
            names.forEach(n -> xml.append("<Function name=\"").append(n).append("\"/>"));
            xml.append("</FunctionType>");
        });
        return xml.append("</FunctionTypes>").toString();
    }
}
