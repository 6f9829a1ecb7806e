/*
 * Provides a dialog that edits one chosen field of a stock-up record at a time. The editefield
 * selector decides which of six candidate field controls is visible. All six are hidden after
 * binding and again on each change, and then only the chosen one is shown. On OK, the chosen field
 * key and the value read from the model under that same key go back to the parent and the dialog
 * closes.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class StockUpModeEditPlugin extends AbstractFormPlugin{
    private static final String BTNOK = "btnok";
    private static final String STOCKUPMODE = "stockupmode";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        hideAllField();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if(BTNOK.equals(key)){
            Map<String,Object> result = new HashMap<>(16);
            // The selector's value is used directly as a model property key, so each option must
            // match a field key on this form.
            String field = (String) this.getModel().getValue("editefield");
            // With no field chosen, the user is warned and the dialog stays open.
            if (StringUtils.isBlank(field)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要修改的字段。", "StockUpModeEditPlugin_0", "mmc-mds-formplugin"));
                return;
            }
            Object value = this.getModel().getValue(field);
            result.put("field",field);
            result.put("value",value);

            this.getView().returnDataToParent(result);
            this.getView().close();

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propname = e.getProperty().getName();
        if("editefield".equals(propname)){
            String field = String.valueOf(this.getModel().getValue("editefield"));
            hideAllField();
            this.getView().setVisible(true, new String[]{field});
        }
    }
    /**
     * These six keys are the fields the selector can reveal. A new selector option needs its key
     * added here so it is hidden again when another option is chosen.
     */
    private void hideAllField(){
        this.getView().setVisible(false, new String[]{"cabinconfig"});
        this.getView().setVisible(false, new String[]{"polarisstatus"});
        this.getView().setVisible(false, new String[]{"backupbom"});
        this.getView().setVisible(false, new String[]{"backuphis"});
        this.getView().setVisible(false, new String[]{"backupcustmor"});
        this.getView().setVisible(false, new String[]{STOCKUPMODE});
    }
}
