// Stand-in for the Kingdee Cosmic platform: the licence server, which is not here: every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        return new LicenseCheckResult(Boolean.FALSE, "当前用户没有应用的许可，请联系管理员分配许可。");
    }
}
