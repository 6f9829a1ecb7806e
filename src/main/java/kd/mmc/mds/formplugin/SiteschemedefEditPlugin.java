/*
 * Controls a site scheme definition form. It sets the enable/disable toolbar state from the
 * record's enable value after binding, and again after an enable or disable operation succeeds. It
 * also passes the isquota value to setShowDummySite both on bind and whenever isquota changes.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SiteschemedefEditPlugin extends AbstractFormPlugin {
    private static final String BAR_ENABLE ="bar_enable";
    private static final String BAR_DISABLE="bar_disable";
    private static final String KEY_ENABLE="enable";
    private static final String KEY_DISABLE="disable";

    @Override
    public void afterBindData(EventObject e) {
        boolean isquota = getModel().getDataEntity().getBoolean("isquota");
        this.setShowDummySite(isquota);
        // getValue("enable") is joined with "", so null becomes "null" and is treated like an
        // enabled record.
        setViewStyle(this.getModel().getValue("enable")+"");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("isquota".equals(e.getProperty().getName())) {
            boolean isquota = (Boolean)e.getChangeSet()[0].getNewValue();
            this.setShowDummySite(isquota);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        // Only a successful operation changes the buttons, so after a failed disable the toolbar
        // still matches the stored state.
        if (StringUtils.equals(KEY_DISABLE, operateKey) && args.getOperationResult().isSuccess()) {
            setViewStyle("0");
        }
        if (StringUtils.equals(KEY_ENABLE, operateKey) && args.getOperationResult().isSuccess()) {
            setViewStyle("1");
        }
        super.afterDoOperation(args);
    }


    private void setShowDummySite(boolean isquota) {
    }


    /**
     * "0" activates only bar_enable; every other value activates only bar_disable.
     */
    private void setViewStyle(String type) {
        if ("0".equals(type)){
            getView().setEnable(Boolean.TRUE,new String[]{BAR_ENABLE});
            getView().setEnable(Boolean.FALSE,new String[]{BAR_DISABLE});
        }else {
            getView().setEnable(Boolean.FALSE,new String[]{BAR_ENABLE});
            getView().setEnable(Boolean.TRUE,new String[]{BAR_DISABLE});
        }
    }
}
