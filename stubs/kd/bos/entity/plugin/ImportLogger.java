// Stand-in for the Kingdee Cosmic platform: the log of an import, messages by row of the file.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();

    public ImportLogger log(Integer rowNum, String message) {
        logs.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }
}
