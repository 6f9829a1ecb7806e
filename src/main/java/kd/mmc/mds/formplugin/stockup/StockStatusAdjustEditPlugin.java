/*
 * Runs an adjust dialog for one stock-up status field. The opening form passes the adjusted field,
 * its current status, and the field name, plan id and project id as custom parameters. After
 * binding, the dialog shows the first two values, fills the entry grid with earlier adjust records
 * for the same field, plan and project, and checks the matching stock status rule to decide
 * whether adjusting is allowed. The same rule query limits which statuses the target picker
 * offers. Pressing OK sends the chosen status, the reason and the passed keys back to the parent
 * and closes the dialog.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockStatusAdjustEditPlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Keys of the dialog's fields, entry grid and confirm button. The first two also name custom
     * parameters that the opener must supply.
     */
    private static final String ADJUSTFIELD = "adjustfield";
    private static final String CURRENTSTATUS = "currentstatus";
    private static final String ADJUSTTO = "adjustto";
    private static final String ADJUSTREASON = "adjustreason";
    private static final String ENTRYENTITY = "entryentity";
    private static final String BTNOK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        BasedataEdit adjustto = this.getControl(ADJUSTTO);
        if (adjustto != null) {
            adjustto.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String,Object> parameterParams = this.getView().getFormShowParameter().getCustomParams();

        Object adjustField = parameterParams.get(ADJUSTFIELD);
        this.getModel().setValue(ADJUSTFIELD,adjustField);
        this.getView().updateView(ADJUSTFIELD);

        Object currentStatus = parameterParams.get(CURRENTSTATUS);
        this.getModel().setValue(CURRENTSTATUS,currentStatus);
        this.getView().updateView(CURRENTSTATUS);

        Object field = parameterParams.get("field");
        Object planId = parameterParams.get("planid");
        Object projectId = parameterParams.get("projectid");
        initAdjustRecordEntry(field,planId,projectId);

        setFiledEnable();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if(BTNOK.equals(key)){
            Map<String,Object> parameterParams = this.getView().getFormShowParameter().getCustomParams();

            Map<String,Object> result = new HashMap<>(16);
            DynamicObject currentstatus = (DynamicObject) this.getModel().getValue(CURRENTSTATUS);
            result.put("beforeadjstus",currentstatus);

            DynamicObject adjustto = (DynamicObject) this.getModel().getValue(ADJUSTTO);
            result.put("afteradjstus",adjustto);

            String adjustreason = (String) this.getModel().getValue(ADJUSTREASON);
            result.put(ADJUSTREASON,adjustreason);

            Object field = parameterParams.get("field");
            result.put("field",field);

            Object planId = parameterParams.get("planid");
            result.put("planid",planId);

            Object projectId = parameterParams.get("projectid");
            result.put("projectid",projectId);

            this.getView().returnDataToParent(result);
            this.getView().close();

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if(ADJUSTTO.equals(name)){
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

            DynamicObjectCollection stockStatusRules = getStockStatusRule();
            if(stockStatusRules != null && !stockStatusRules.isEmpty()){
                Set<Long> ids = stockStatusRules.stream().map(m -> m.getLong("entryentity.adjustrange.fbasedataid.id")).collect(Collectors.toSet());
                showParameter.getListFilterParameter().setFilter(new QFilter("id","in",ids));
            }
        }
    }

    /**
     * Only the first returned row's allowadjust flag is read. When it is false, the target and
     * reason are locked and their required marks are cleared, so empty values don't block
     * anything. The OK button is hidden and a notice says the current status can't be adjusted by
     * hand. With no matching rule the dialog stays editable.
     */
    private void setFiledEnable(){
        DynamicObjectCollection stockStatusRules = getStockStatusRule();
        if(stockStatusRules != null && !stockStatusRules.isEmpty()){
            boolean allowAdjust = stockStatusRules.get(0).getBoolean("entryentity.allowadjust");
            if(!allowAdjust){
                this.getView().setEnable(Boolean.FALSE, new String[]{ADJUSTTO,ADJUSTREASON});
                this.getView().setVisible(false,new String[]{BTNOK});

                BasedataEdit adjustTo = this.getControl(ADJUSTTO);
                adjustTo.setMustInput(false);

                TextEdit adjustReason = this.getControl(ADJUSTREASON);
                adjustReason.setMustInput(false);

                this.getView().showTipNotification(ResManager.loadKDString("当前备货状态不允许手工调整。",
                        "StockStatusAdjustEditPlugin_0", "mmc-mds-formplugin", new Object[0]));
            }
        }


    }
    /**
     * Combines three filters: rules aimed at the stock-up status entity, a target status code
     * picked from the adjusted field (backupbom gives 0, backuphis 1, backupcustmor 2), and an
     * entry whose stock status equals the current status passed in. Both setFiledEnable and
     * beforeF7Select call this method, so each call runs its own query.
     */
    private DynamicObjectCollection getStockStatusRule(){
        Map<String,Object> parameterParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter targetFilter = new QFilter("targetentity", "=", "mds_stockupstatus");
        Object field = parameterParams.get("field");
        String targetStatus = "";
        if("backupbom".equals(field)){
            targetStatus = "0";
        }else if("backuphis".equals(field)){
            targetStatus = "1";
        }else if("backupcustmor".equals(field)){
            targetStatus = "2";
        }
        QFilter targetStatusFilter = new QFilter("targetstatus", "=", targetStatus);

        Object currentStatus = parameterParams.get(CURRENTSTATUS);
        QFilter stockStatusFilter = new QFilter("entryentity.stockstatus", "=", currentStatus);

        return QueryServiceHelper.query("mds_stockstatusrule","number,entryentity,entryentity.stockstatus,entryentity.allowadjust,entryentity.adjustrange.fbasedataid.id",new QFilter[]{targetFilter,targetStatusFilter,stockStatusFilter});
    }
    /**
     * Loads the adjust records matching all three keys, newest first, and rebuilds the grid from
     * them. Existing rows are deleted first, so a rebind doesn't append duplicates.
     */
    private void initAdjustRecordEntry(Object field,Object planId,Object projectId){
        QFilter fieldFilter = new QFilter("field","=",field);
        QFilter planIdFilter = new QFilter("planid","=",planId);
        QFilter projectIdFilter = new QFilter("projectid","=",projectId);
        DynamicObjectCollection adjustRecords = QueryServiceHelper.query("mds_adjustrecord", "field,beforeadjstus,afteradjstus,adjustreason,creator,createtime", new QFilter[]{fieldFilter, planIdFilter, projectIdFilter}, "createtime desc");

        this.getModel().deleteEntryData(ENTRYENTITY);
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) entryentity.getModel();
        // Grid columns are listed in the order addRow fills them. Each record's adjustreason,
        // creator and createtime go into adjreason, operator and operatortime.
        TableValueSetter vs = new TableValueSetter(new String[]{"beforeadjstus", "afteradjstus", "adjreason", "operator", "operatortime"});
        // Rows are added between beginInit and endInit, the model's initialization mode. The grid
        // is redrawn only after endInit.
        model.beginInit();
        if (adjustRecords != null && !adjustRecords.isEmpty()) {
            for (DynamicObject adjustRecord : adjustRecords) {
                Long beforeAdjstus = adjustRecord.getLong("beforeadjstus");
                Long afterAdjstus = adjustRecord.getLong("afteradjstus");
                String adjustReason = adjustRecord.getString("adjustreason");
                Long creator = adjustRecord.getLong("creator");
                Date createTime = adjustRecord.getDate("createtime");
                vs.addRow(new Object[]{beforeAdjstus, afterAdjstus, adjustReason, creator, createTime});
            }
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);

    }
}
