// Stand-in for the Kingdee Cosmic platform: permission checks; every user has every organisation unless the host revokes one.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Grants every permission except those the host revokes, kept as userId|orgId|entity|permItemId in
 * a shared set until clearRevoked; the app id and org view arguments are ignored, unlike the
 * platform, which checks assigned permissions.
 */
public final class PermissionServiceHelper {
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    /** The host takes a permission item of an entity in an organisation from a user. */
    public static void revoke(long userId, long orgId, String entity, String permItemId) {
        REVOKED.add(userId + "|" + orgId + "|" + entity + "|" + permItemId);
    }

    public static void clearRevoked() {
        REVOKED.clear();
    }

    private static boolean has(long userId, long orgId, String entity, String permItemId) {
        return !REVOKED.contains(userId + "|" + orgId + "|" + entity + "|" + permItemId);
    }

    /** 1 = allowed, 0 = denied. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        return has(userId, orgId, entity, permItemId) ? 1 : 0;
    }

    public static int checkPermission(long userId, String orgViewType, long orgId, String appId, String entity, String permItemId) {
        return checkPermission(userId, orgId, appId, entity, permItemId);
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return REVOKED.stream().noneMatch(k -> k.startsWith(userId + "|") && k.endsWith("|" + entity + "|" + permItemId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewScheme, String appId, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : EntityStore.loadAll("bos_org")) {
            if (has(userId, (Long) org.getPkValue(), entity, permItemId)) {
                orgs.add((Long) org.getPkValue());
            }
        }
        return new HasPermOrgResult(checkPermission(userId, appId, entity, permItemId), orgs);
    }
}
