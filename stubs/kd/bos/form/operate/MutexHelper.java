// Stand-in for the Kingdee Cosmic platform: exclusive locks on (entity, operation, key), shared by every view and thread.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.EntityStore;

public final class MutexHelper {
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    private static String key(String entity, Object pk, String opKey) {
        return entity + "|" + opKey + "|" + pk;
    }

    public static boolean require(IFormView view, String entity, Object pk, String opKey, StringBuilder errMsg) {
        return require(entity, pk, opKey, true, errMsg);
    }

    /** Takes the lock for the current user; another user's lock refuses with a message naming that user. */
    public static boolean require(String entity, Object pk, String opKey, boolean strict, StringBuilder errMsg) {
        String user = RequestContext.get().getUserId();
        String holder = HOLDERS.putIfAbsent(key(entity, pk, opKey), user);
        if (holder == null || holder.equals(user)) {
            return true;
        }
        DynamicObject owner = EntityStore.resolve("bos_user", holder);
        errMsg.append(String.format("数据已被用户%s锁定，请稍后再试。", owner == null ? holder : owner.getString("name")));
        return false;
    }

    public static void release(String entity, String pk, String opKey) {
        HOLDERS.remove(key(entity, pk, opKey));
    }

    /** The user id holding the lock, or null. */
    public static String getHolder(String entity, Object pk, String opKey) {
        return HOLDERS.get(key(entity, pk, opKey));
    }
}
