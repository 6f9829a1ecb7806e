/*
 * Collects a return reason. OK sends the parent a map holding the reason text under "reason" and
 * closes, or shows a tip and stays open when the reason is null or empty. Cancel returns null and
 * closes.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 输入订单回退原因
 *
 */
public class OrderPoolReturnReasonPlugin extends AbstractFormPlugin {
    private static final String KEY_OK = "btnok";
    private static final String KEY_CANCEL = "btncancel";
    private static final String REASON = "reason";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {KEY_OK, KEY_CANCEL});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_OK)) {
            HashMap<String, String> hashMap = new HashMap<>();
            Object reason = this.getModel().getValue(REASON);
            // A reason made only of spaces is not equal to "" and is accepted.
            if (reason != null && !"".equals(reason)) {
                hashMap.put(REASON, String.valueOf(reason));
                this.getView().returnDataToParent(hashMap);
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请填写回退原因。", "OrderPoolReturnReasonPlugin_1", "mmc-mds-formplugin"));
            }
        } else if (StringUtils.equals(source.getKey(), KEY_CANCEL)) {
            // On cancel the parent receives null instead of a map.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }
}
