/*
 * Resolves an application key to its metadata id, then asks the license service whether the
 * current user is licensed for the given business object in that application, and returns the
 * service's result unchanged.
 */
package kd.mmc.mds.formplugin;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BaseDataLicenseCheck {
	
	public static LicenseCheckResult checkLicense(String bizAppId, String bizObjID) {
		
		AppInfo info = AppMetadataCache.getAppInfo(bizAppId);
		
		LicenseCheckResult lr = LicenseServiceHelper.checkByAppAndBizObj(info.getId(), bizObjID, UserServiceHelper.getCurrentUserId());
		
		return lr;
	}
}
