/*
 * Before the list opens, checks the "mds" license for the list's bill form id and cancels the
 * opening with the check's message when no license is held.
 */
package kd.mmc.mds.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class mdsLisCheckListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter ls = (ListShowParameter) e.getFormShowParameter();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("mds", ls.getBillFormId());//可以依据单据标识进行过滤禁用
        if (lr.getHasLicense() == false) {
            e.setCancelMessage(lr.getMsg());//取消原因
            e.setCancel(true);//取消调用的打开面板
        }

    }
}
