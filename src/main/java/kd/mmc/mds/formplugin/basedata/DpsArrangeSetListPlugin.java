/*
 * Dispatches a realtime scheduled calculation job for one selected arrangement-set record after
 * the list's "calculating" operation succeeds. afterDoOperation runs runDpsexec only when the
 * operation reports successful ids. runDpsexec checks the list selection, then the record's audit
 * status and enable flag, and builds a JobInfo bound to BASE_TASK. It links the job to the task
 * definition that getTaskId finds, when one exists. After dispatch it stamps "starttime" on the
 * record, saves it and refreshes the list.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DpsArrangeSetListPlugin extends AbstractListPlugin {

    public static final String MDS_DPSARRANGESET = "mds_dpsarrangeset";

    public static final String KEY_BILLLISTAP = "billlistap";
    public static final String KEY_CREATEORG = "createorg";
    public static final String KEY_ISFAULT = "isfault";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ENABLE = "enable";
    public static final String BASE_TASK = "kd.mmc.mds.common.dpsarrange.DpsArrangeTask";
    public static final String CO_BASENUMBER = "number";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operatekey = e.getOperateKey();

        // 计算
        if ("calculating".equals(operatekey)) {
            // Gate only: the ids are checked for presence, but the job is built from the list's
            // current selection, not from these ids.
            List<Object> listPkId = e.getOperationResult().getSuccessPkIds();
            if (listPkId != null && listPkId.size() > 0) {
                this.runDpsexec();
            }
        }
    }

    /**
     * 触发运算执行
     */
    private void runDpsexec() {

        BillList billlistap = this.getView().getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

        // More than one selected row is rejected with a tip, and the rest of the method works on
        // the first selected row.
        if (selectedRows.size() > 1) {

            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行运算。", "DpsArrangeSetListPlugin_0", "mmc-mds-formplugin"));
            return;
        }

        ListSelectedRow selectedRow = selectedRows.get(0);
        Object pkValue = selectedRow.getPrimaryKeyValue();

        // Reloads the full record so its status and enable fields can be checked and "starttime"
        // can later be written back and saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, billlistap.getEntityId());

        String status = dynamicObject.getString(KEY_STATUS);

        // Only status "C" proceeds; any other value, including null, stops here with a tip.
        if (!"C".equals(status)) {

            this.getView().showTipNotification(ResManager.loadKDString("请先审核之后再进行待排表运算。", "DpsArrangeSetListPlugin_1", "mmc-mds-formplugin"));
            return;

        }

        String enable = dynamicObject.getString(KEY_ENABLE);

        // Enable must be exactly "1"; any other value stops the dispatch.
        if (!"1".equals(enable)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用之后再进行待排表运算。", "DpsArrangeSetListPlugin_2", "mmc-mds-formplugin"));
            return;
        }

        JobInfo jobInfo = new JobInfo();
        // The job id is the record's primary key as a string, and the job number is the selected
        // row's bill number.
        jobInfo.setId(String.valueOf(pkValue));
        jobInfo.setNumber(selectedRow.getBillNo());
        jobInfo.setName(ResManager.loadKDString("待排表计算任务", "DpsArrangeSetListPlugin_3", "mmc-mds-formplugin"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunConcurrently(true);
        // When no task definition matches BASE_TASK, the job carries only the class name set
        // below.
        String taskDefineId = this.getTaskId();
        if (taskDefineId != null) {
            jobInfo.setTaskDefineId(taskDefineId);
        }
        jobInfo.setTaskClassname(BASE_TASK);

        // The task receives the arrangement-set primary key and a "customerRun" flag of "1".
        Map<String, Object> params = new HashMap(16);
        params.put("dpsArrangeSetID", pkValue);
        params.put("customerRun", "1");
        jobInfo.setParams(params);

        JobClient.dispatch(jobInfo);

        // 记录执行时间
        dynamicObject.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        billlistap.refresh();

        this.getView().showSuccessNotification(ResManager.loadKDString("待排表计算任务分发成功。", "DpsArrangeSetListPlugin_4", "mmc-mds-formplugin"));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

    }

    /**
     * 获取任务ID
     */
    public String getTaskId() {

        // Looks up the sch_taskdefine row whose classname equals BASE_TASK, loading only "number";
        // its primary key, as a string, is the id, or null when no row matches.
        DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number", new QFilter[]{new QFilter("classname", "=", BASE_TASK)});

        if (taskDefine == null) {
            return null;
        }

        String taskId = String.valueOf(taskDefine.getPkValue());

        return taskId;
    }

}
