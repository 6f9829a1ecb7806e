// Stand-in for the Kingdee Cosmic platform: what a form sends to the client; here the number formats of fields are kept.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

public class ClientViewProxy {
    private final Map<String, Map<String, Object>> numFmtInfo = new HashMap<>();

    @SuppressWarnings("unchecked")
    public void setNumFmtInfo(String key, Map fmt) {
        numFmtInfo.put(key, fmt);
    }

    public Map<String, Object> getNumFmtInfo(String key) {
        return numFmtInfo.get(key);
    }
}
