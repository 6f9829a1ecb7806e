/*
 * Drives the plan data list pages that share this plugin. setFilter limits rows by the version
 * type of the referenced version, chosen by which bill form the list shows. beforeItemClick checks
 * the "modify" button first, and itemClick then does the work: "modify" turns an audited row back
 * to draft and syncs the version status, and "hisdatainit" moves the selected versions' plan data
 * to history. After the "fastphotoset" operation succeeds, a modal settings form opens, and its
 * close callback passes the returned settings to runfp, which either runs a snapshot at once or
 * creates and enables a schedule. afterBindData shows or hides the "hisdatainit" button by
 * permission, but only on the forecast list.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.util.FastPhotoUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

public class FCPlanDataColumnentryListPlugin extends AbstractListPlugin {
    public static final String CO_BASENUMBER = "number";
    public static final String CO_JOBID = "jobid";
    public static final String CO_PLANID ="planid";
    public static final String CO_RUNNINGTYPE ="runningtype";
    public static final String CO_FASTPHOTOTYPE = "fastphototype";
    public static final String CO_REQTYPE ="reqtype";
    public static final String CO_REPEAT = "repeat";
    public static final String CO_REPEATTYPE ="repeattype";
    public static final String CO_NUMBER = "billno";
    public static final String CO_LOSEDATE = "losedate";
    public static final String CO_PREDTIME ="predtime";
    
    
    public static final String RMONTH = "1";
    public static final String RTDELAY ="1";
    /**
     * A runningtype of RTIMD ("0") makes runfp run the snapshot immediately; any other value,
     * including RTDELAY ("1"), goes down the job-and-schedule path.
     */
    public static final String RTIMD     = "0";
    /**
     * RUNNING is matched against the Integer "op" entry that the snapshot settings form returns in
     * closedCallBack.
     */
    public static final int RUNNING = 1;
    public static final String RWEEK="0";
    public static final int SAVE = 0;
    public static final String CO_CYCLETYPED = "cycletyped";
    public static final String CO_DAYSOFMON ="daysofmon";
    public static final String CO_DAYSOFWEEK = "daysofweek";
    
    public static final String FASTPHOTOSET_TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask";
    
    @Override
    public void setFilter(SetFilterEvent e) {
        // The list's bill form id picks the version type: mds_forecastplandata gives "0",
        // mds_mdsplandata gives "1" and mds_dpsplandata gives "2".
        String formid = ((ListView) getView()).getBillFormId();
        getModel().getDataEntity();
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        QFilter filter = null;
        
        if ("mds_forecastplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","0");
        }
        else if ("mds_dpsplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","2");
        }
        else if ("mds_mdsplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","1");
        }
       
        // For any other form id, filter is still null when it is added here.
        filters.add(filter);
    }

    

    @Override
    public void itemClick(ItemClickEvent evt) { 
        super.itemClick(evt);
        if (evt == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        // 修改：已审核的计划数据改回暂存，并同步预测版本状态
        if (StringUtils.equals("modify", itemKey)) {
            // beforeItemClick cancels "modify" unless exactly one row is selected, so index 0 is
            // that single row.
            BillList list = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            ListSelectedRow row = selectedRows.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),"mds_plandata");
            String billstatus = dynamicObject.getString("billstatus");
            // Only audited rows ("C") are put back to draft ("A"). Rows in any other status are
            // left unchanged, and the list is refreshed only after the save.
            if(StringUtils.equals(billstatus, "C")) {
                //调整为编辑状态
                dynamicObject.set("billstatus", "A");
                SaveServiceHelper.update(new DynamicObject[] { dynamicObject });
                ((ListView) this.getView()).refresh();
    
            }
            // The version status sync runs whether or not the status was changed above. It is
            // keyed by the number of the row's version.
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
        }else if(StringUtils.equals("hisdatainit", itemKey)) {
            // 初始化历史数据
            BillList list = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Collects the numbers of versions whose history move returned false, so that one
            // message can report all of them.
            List<String> failList = new LinkedList<>();
            if(selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            for(ListSelectedRow row : selectedRows) {
                Object id = row.getPrimaryKeyValue();
                // 获取计划版本
                DynamicObject fcvrnnum = getFcvrnnumByPlandataId(id);
                // A row with no loadable version is skipped, and it counts as neither a success
                // nor a failure.
                if(fcvrnnum == null) {
                  //没有取到预测版本  
                } else {
                    if(!MDSHistoryDataHelper.movePlanData2HisData(fcvrnnum.getPkValue(), Boolean.FALSE)) {
                        failList.add(fcvrnnum.getString("number"));
                    }
                }
            }
            if(failList.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化历史数据成功。", "FCPlanDataColumnentryListPlugin_0", "mmc-mds-formplugin", new Object[0]));
            } else {
                // The list's toString fills the %s placeholder. For example, failures for versions
                // V1 and V2 are shown as "[V1, V2]".
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("版本编码%s初始历史化数据存在失败，请重试。", "FCPlanDataColumnentryListPlugin_8", "mmc-mds-formplugin", new Object[0]), failList.toString()));
            }
        }
    }
    
    /**
     * Returns null when the plan data row cannot be loaded; otherwise it returns whatever the
     * row's fcvrnnum reference holds.
     */
    private DynamicObject getFcvrnnumByPlandataId(Object id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "mds_plandata");
        if(dynamicObject != null) {
            return dynamicObject.getDynamicObject("fcvrnnum");
        }
        return null;
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        String actionid = closed.getActionId();
        
        // This action id is the one set on the CloseCallBack in afterDoOperation, so this branch
        // handles only the snapshot settings dialog.
        if("fastphotoset".equals(actionid)) {
            Map<String, Object> csettings = (Map<String, Object>)closed.getReturnData();
            // If the dialog closes without data or without an "op" entry, nothing happens. This
            // check also keeps the Integer unboxing in the switch from meeting a null.
            if(csettings == null || csettings.get("op") == null)
                  return;
            Integer action = (Integer) csettings.get("op");
            switch(action) {
            case RUNNING: {
                    runfp(csettings,this.getView());
                }
               break;
              default:
                     break;
            }
            
                 
        }
        
    }
    

    /**
     * The scheduled path must create the job first, because createPlan needs the job id. The
     * schedule id that createPlan returns is then enabled through the ScheduleManager service. The
     * method always returns null, and its caller ignores the result.
     */
    private String runfp(Map<String, Object> csetting, IFormView formView) {
        String runningType = (String)csetting.get("runningtype");
        if(RTIMD.equals(runningType)) {
            FastPhotoUtils.runFastPhotoImediatly(csetting);
        } else {
           String jobId = FastPhotoUtils.createJob(csetting);
           String scheduleId = FastPhotoUtils.createPlan(jobId,csetting);
           ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
           scheduleManager.enableSchedule(scheduleId);
        }
        // The success tip appears after either path, and only when a view is passed in.
        if(formView != null)
            formView.showSuccessNotification(ResManager.loadKDString("快照任务分发成功。", "FCPlanDataColumnentryListPlugin_3", "mmc-mds-formplugin", new Object[0]));
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The settings dialog opens only after the "fastphotoset" operation reports success.
        if (args.getOperationResult()!=null && args.getOperationResult().isSuccess()) {

            FormOperate operate = (FormOperate) args.getSource();
            if (StringUtils.equals("fastphotoset",operate.getOperateKey())){
                FormShowParameter form = new FormShowParameter();
                form.setFormId("mds_fastphotoset");
                form.getOpenStyle().setShowType(ShowType.Modal);
                form.setCloseCallBack(new CloseCallBack(this,"fastphotoset"));
                ListShowParameter lsp = (ListShowParameter)getView().getFormShowParameter();
                // The list's bill form id is passed to the dialog as "entityNumber".
                form.setCustomParam("entityNumber", lsp.getBillFormId());
                this.getView().showForm(form);
            }
          
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        // 已取消则不处理
        if (evt.isCancel()) {
            return;
        }
        
        if (StringUtils.equals("modify", itemKey)) {
            BillList list = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // 判断是否为单行数据
            if(selectedRows ==null || selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行进行修改操作。", "FCPlanDataColumnentryListPlugin_4", "mmc-mds-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }else if(selectedRows.size() == 0) {  // 判断是否有选数据
                
                this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的数据。", "FCPlanDataColumnentryListPlugin_5", "mmc-mds-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            } else if(selectedRows == null ||selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),"mds_plandata");
                String enablestatus = dynamicObject.getString("enablestatus");
                // Both checks run one after the other, so a row that is disabled ("B") and also
                // submitted ("B") shows both tips before the click is cancelled.
                if(StringUtils.equals(enablestatus, "B")){
                    this.getView().showTipNotification(ResManager.loadKDString("禁用状态不能进行修改操作。", "FCPlanDataColumnentryListPlugin_6", "mmc-mds-formplugin", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                }
                String billstatus = dynamicObject.getString("billstatus");
                if(StringUtils.equals(billstatus, "B")){
                    this.getView().showTipNotification(ResManager.loadKDString("已提交不能进行修改操作。", "FCPlanDataColumnentryListPlugin_7", "mmc-mds-formplugin", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                }
                
            } 
            
        }
        
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter lsp = (ListShowParameter)getView().getFormShowParameter();
        String entityNumber = lsp.getBillFormId();
        // The "hisdatainit" button's visibility is set only on the forecast plan data list; other
        // lists keep their default visibility.
        if("mds_forecastplandata".equals(entityNumber)) {
            setVisble(lsp,"hisdatainit","0K6+MBJG6TZL");
        }
    }

    // 设置按钮是否可见
    private void setVisble(ListShowParameter lsp, String button, String itemPermission) {
        // The check uses the current user, the current org under DIM_ORG, and the list's app and
        // form ids. A result of 0 hides the button, and any other result shows it.
        int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", RequestContext.get().getOrgId(), lsp.getAppId(), lsp.getBillFormId(),
                itemPermission);
        if(checkPermission == 0) {
            getView().setVisible(Boolean.FALSE, new String[] { button });
        }else {
            getView().setVisible(Boolean.TRUE, new String[] { button });
        }
    }
}
