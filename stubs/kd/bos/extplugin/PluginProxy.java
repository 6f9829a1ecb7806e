// Stand-in for the Kingdee Cosmic platform: calls an extension point; no extension is registered, so the default implementation answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extensionKey, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    /** The results of the registered extensions, or else the one result (maybe null) of the default implementation. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultImpl));
        return results;
    }
}
