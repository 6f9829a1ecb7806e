/*
 * Drives a step-by-step probability calculation from one form: fetch samples, fetch their history,
 * analyse, then export. Each step runs only after its platform operation passes validation. It
 * gets its log id (plus org id for all steps except export) from the form, saves the user's list
 * selections where needed, and starts a long-running task through TaskTrigger with a parameter
 * map. The selected log in the probabilitylog_filter field is the state every part shares: list
 * filters read it at query time, and each step after the first requires an existing log whose
 * stored calstatus allows that step. When a task closes, closedCallBack reports any failure
 * message and then refreshes the matching list and switches to its tab, or, for export, downloads
 * the returned file.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.probability.task.ProbabilityAnalysisTask;
import kd.mmc.mds.common.probability.task.ProbabilityExportTask;
import kd.mmc.mds.common.probability.task.ProbabilityFetchRecordTask;
import kd.mmc.mds.common.probability.task.ProbabilityFetchSampleTask;
import kd.mmc.mds.common.probability.util.ProbabilityDBHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;
import kd.mmc.mds.common.schedule.TaskTrigger;

/**
 * Keeps no instance state beyond the list control keys; all data moves through the form model, the
 * view controls and the task parameter maps.
 */
public class ProbabilityCalcFormPlugin extends AbstractFormPlugin {

    /**
     * The sample, record and result lists are refreshed in closedCallBack together with tabs
     * tabpageap, tabpageap1 and tabpageap2 respectively.
     */
    private static final String SAMPLE_BILLLISTAP = "samplebilllistap";
    private static final String RECORD_BILLLISTAP = "recordbilllistap";
    private static final String RESULT_BILLLISTAP = "resultbilllistap";

    /**
     * Registering the filter listeners here works before any log is chosen, because each listener
     * reads the log field only when its list builds a query.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 初始化列表过滤条件
        initAllBillListFilter();
    }

    /**
     * Choosing another log re-filters and reselects all three lists so they show that log's rows;
     * other filter fields take effect only when a step or the refresh operation runs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("probabilitylog_filter".equals(key)) { // 日志，刷新数据
            refresh();
        }
    }

    /**
     * Dispatches on the operation key; every step except refresh first requires the operation
     * result to carry no validation errors, so a failed validation leaves the form unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operatekey = e.getOperateKey();
        if ("fetchsample".equals(operatekey)) { // 获取样本
            if (operationSuccess(e.getOperationResult())) {
                doFetchSample();
            }
        } else if ("fetchrecord".equals(operatekey)) { // 获取历史
            if (operationSuccess(e.getOperationResult())) {
                doFetchRecord();
            }
        } else if ("analysis".equals(operatekey)) { // 分析结果
            if (operationSuccess(e.getOperationResult())) {
                doAnalysis();
            }
        } else if ("export".equals(operatekey)) { // 引出
            if (operationSuccess(e.getOperationResult())) {
                doExport();
            }
        } else if ("showlog".equals(operatekey)) { // 查看日志
            if (operationSuccess(e.getOperationResult())) {

            }
        } else if ("refresh".equals(operatekey)) { // 刷新
            refresh();
        }
    }

    /** 刷新当前数据 **/
    private void refresh() {
        // 刷新样本明细
        BillList samplebilllistap = this.getView().getControl(SAMPLE_BILLLISTAP);
        // Sample and record lists get the plain log filter plus a reselection of rows whose use
        // flag is "1".
        initBillListFilter(samplebilllistap);
        initBillListSelect(samplebilllistap, "mds_sample");
        // Refresh comes after filter and selection setup so the reload runs with the new listener
        // and the restored check marks.
        samplebilllistap.refresh();
        // 刷新历史明细
        BillList recordbilllistap = this.getView().getControl(RECORD_BILLLISTAP);
        initBillListFilter(recordbilllistap);
        initBillListSelect(recordbilllistap, "mds_samplerecord");
        recordbilllistap.refresh();
        // 刷新概率明细
        BillList resultbilllistap = this.getView().getControl(RESULT_BILLLISTAP);
        // The result list instead gets the log filter ANDed with the current advanced grid
        // condition, and no selection is restored on it.
        initBillListFilter(resultbilllistap, getResultQFilter());
        resultbilllistap.refresh();
    }

    /** 引出数据(概率) **/
    private void doExport() {
        // Export never creates a log; with an empty log field it only shows the localized
        // log-creation-failed notification and returns.
        DynamicObject log = (DynamicObject) this.getModel().getValue("probabilitylog_filter");
        Long logid = null;
        // 若当前没有记录，则提示创建失败
        Map<String, Object> params = new HashMap<String, Object>(16);
        if (log == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("日志创建失败。", "ProbabilityCalcFormPlugin_0",
                            "mmc-mds-formplugin", new Object[] {}));
            return;
        } else {
            logid = log.getLong("id");
        }
        // The map passed to the task holds exactly two entries: clearProbability = true and the
        // log id under probabilitylog.id.
        params.put("clearProbability", true);
        // Pushes the log field to the client before the task dialog opens.
        this.getView().updateView("probabilitylog_filter");
        params.put("probabilitylog.id", logid);
        // 触发耗时任务
        triggerDoExportTask(params);
    }

    /**
     * Restores a list's check marks from stored data: it queries ids of the given entity with
     * logid equal to the current log and use = "1", then marks those rows as selected. Example: if
     * rows 11 and 12 of log 5 have use "1" and row 13 does not, only 11 and 12 end up checked.
     * With no log, the selection is just cleared.
     */
    private void initBillListSelect(BillList billlistap, String entryName) {
        DynamicObject log = (DynamicObject) this.getModel().getValue("probabilitylog_filter");
        Long logid = null;
        if (log != null) {
            logid = log.getLong("id");
            // 重写查询出列表已选数据
            QFilter qFilter = new QFilter("logid", "=", logid);
            qFilter.and("use", "=", "1");
            DataSet dataSet = QueryServiceHelper.queryDataSet(ProbabilityCalcFormPlugin.class.getName(), entryName,
                    "id", new QFilter[] {qFilter}, null);
            ListSelectedRowCollection coll = new ListSelectedRowCollection();
            for (Row row : dataSet) {
                ListSelectedRow listRow = new ListSelectedRow();
                listRow.setPrimaryKeyValue(row.getLong("id"));
                coll.add(listRow);
            }
            // Closes the DataSet once iteration is done so the query resources are released.
            dataSet.close();
            // Clearing first keeps rows checked for a previously shown log from surviving
            // alongside the new selection.
            billlistap.clearSelection();
            billlistap.putSelectedRows(coll);
        } else {
            billlistap.clearSelection();
        }

    }

    /**
     * 创建日志
     */
    private Long createLog(long logId) {
        // defId stays null when the definition field is empty or holds something other than a
        // DynamicObject, and is passed on as null.
        Object probabilitycaldefFilter = this.getModel().getValue("probabilitycaldef_filter");
        Long defId = null;
        if (probabilitycaldefFilter instanceof DynamicObject) {
            defId = ((DynamicObject) probabilitycaldefFilter).getLong("id");
        }
        // 封装存入日志内容map
        Map<String, Object> params = buildLogParams();
        // A logId of 0 means there is no log yet, so one is created; any other value updates that
        // log with the current filter snapshot. Either way the id returned by ProbabilityUtil
        // becomes the caller's log id.
        if (logId == 0) {
            return ProbabilityUtil.CreateProbabilityLog(defId, params);

        } else {
            return ProbabilityUtil.updateProbabilityLog(defId, logId, params);

        }
    }

    /**
     * Snapshots every filter on the form into a map keyed by field name, which createLog hands to
     * ProbabilityUtil to store with the log. Reference and multi-select values go in as read from
     * the data entity; empty selections are passed through unchanged.
     */
    private Map<String, Object> buildLogParams() {
        // 封装存入日志内容map
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject curorg = dataEntity.getDynamicObject("curorg");
        DynamicObjectCollection createorg_filter = dataEntity.getDynamicObjectCollection("createorg_filter");
        DynamicObject probabilitycaldef_filter = dataEntity.getDynamicObject("probabilitycaldef_filter");
        DynamicObject probabilitylog_filter = dataEntity.getDynamicObject("probabilitylog_filter");
        // 客户
        DynamicObjectCollection customer_filter = dataEntity.getDynamicObjectCollection("customer_filter");
        // 整机型号
        DynamicObjectCollection actype_filter = dataEntity.getDynamicObjectCollection("actype_filter");
        // 机检
        DynamicObjectCollection checktype_filter = dataEntity.getDynamicObjectCollection("checktype_filter");
        // 项目周期
        DynamicObjectCollection projectstate_filter = dataEntity.getDynamicObjectCollection("projectstate_filter");
        // 板卡
        DynamicObjectCollection cardtype_filter = dataEntity.getDynamicObjectCollection("cardtype_filter");
        // 卡
        DynamicObjectCollection card_filter = dataEntity.getDynamicObjectCollection("card_filter");

        // 公共分组
        String commongroup = dataEntity.getString("commongroup");
        // 获取高级过滤器
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // The advanced grid is stored as its condition serialized to JSON; getResultQFilter turns
        // the same kind of JSON into the result list's QFilter.
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterStr = SerializationUtils.toJsonString(filterGridState.getFilterCondition());

        DynamicObject backupproject_filter = dataEntity.getDynamicObject("backupproject_filter");
        DynamicObjectCollection biztype_filter = dataEntity.getDynamicObjectCollection("biztype_filter");
        DynamicObjectCollection cabinconfig_filter = dataEntity.getDynamicObjectCollection("cabinconfig_filter");
        DynamicObjectCollection polarisstatus_filter = dataEntity.getDynamicObjectCollection("polarisstatus_filter");
        // These two dimensions are plain string values, unlike the multi-select collections above.
        String countdim_filter = dataEntity.getString("countdim_filter");
        String analysisdim_filter = dataEntity.getString("analysisdim_filter");
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("createorg_filter", createorg_filter);
        params.put("probabilitycaldef_filter", probabilitycaldef_filter);
        params.put("probabilitylog_filter", probabilitylog_filter);
        params.put("customer_filter", customer_filter);
        params.put("actype_filter", actype_filter);
        params.put("checktype_filter", checktype_filter);
        params.put("projectstate_filter", projectstate_filter);
        params.put("cardtype_filter", cardtype_filter);
        params.put("card_filter", card_filter);
        params.put("curorg", curorg);
        params.put("commongroup", commongroup);
        params.put("filterStr", filterStr);
        // The grid's entity number goes in next to the JSON, since the condition alone does not
        // say which entity its fields belong to.
        params.put("filterEntityNumber", filterGrid.getEntityNumber());
        params.put("backupproject_filter", backupproject_filter);
        params.put("biztype_filter", biztype_filter);
        params.put("cabinconfig_filter", cabinconfig_filter);
        params.put("polarisstatus_filter", polarisstatus_filter);
        params.put("countdim_filter", countdim_filter);
        params.put("analysisdim_filter", analysisdim_filter);
        return params;
    }

    /** 获取样本 **/
    private void doFetchSample() {
        // 当前是否创建了一条日志
        DynamicObject log = (DynamicObject) this.getModel().getValue("probabilitylog_filter");
        // curorg must already be set, normally by beforeBindData from the request's org, because
        // its id is read below without a check.
        DynamicObject curorg = (DynamicObject) this.getModel().getValue("curorg");
        Long logid = null;
        // 若当前没有记录则创建日志，否则更新原有日志
        Map<String, Object> params = new HashMap<String, Object>(16);
        // The first fetch creates a log and places it in the log field so later steps and list
        // filters see it; a repeat fetch rewrites the current log's filters and also sets
        // clearProbability = true, which a new log never gets.
        if (log == null) {
            // 创建
             logid = createLog(0);
             // Only the create path treats a null id as failure and stops with a notification.
             if (logid == null) {
             this.getView().showErrorNotification(ResManager.loadKDString("日志创建失败。",
             "ProbabilityCalcFormPlugin_0", "mmc-mds-formplugin", new Object[] {}));
             return;
             }
            // Loads the full log record by its new id before putting it into the field, so the
            // field holds the stored object.
            log = ProbabilityUtil.ProbabilityLog(logid);
            this.getModel().setValue("probabilitylog_filter", log);
        } else {

            logid = log.getLong("id");
            // 更新已有日志
             logid = createLog(logid);
            params.put("clearProbability", true);
        }
        // Sends the new or updated log value to the client before the task starts.
        this.getView().updateView("probabilitylog_filter");
        Long orgid = curorg.getLong("id");
        // The task receives the log id and org id under these dotted keys; they are the only
        // inputs besides clearProbability.
        params.put("probabilitylog.id", logid);
        params.put("curorg.id", orgid);
        // 触发耗时任务
        triggerFetchSampleTask(params);
    }

    /** 获取历史 **/
    private void doFetchRecord() {
        // 当前是否创建了一条日志
        DynamicObject log = (DynamicObject) this.getModel().getValue("probabilitylog_filter");
        DynamicObject curorg = (DynamicObject) this.getModel().getValue("curorg");
        Long logid = null;
        // 若当前没有记录，则提示创建失败
        Map<String, Object> params = new HashMap<String, Object>(16);
        if (log == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("日志创建失败。", "ProbabilityCalcFormPlugin_0",
                            "mmc-mds-formplugin", new Object[] {}));
            return;
        } else {
            logid = log.getLong("id");
            // Reloads the log by id so the status check uses the stored calstatus rather than the
            // copy held in the form field.
            log = ProbabilityUtil.ProbabilityLog(logid);
            String calstatus = log.getString("calstatus");
            // History can be fetched only when calstatus is B or F in either case; any other
            // value, including null, stops with a notification and starts no task.
            if (!"B".equalsIgnoreCase(calstatus) && !"F".equalsIgnoreCase(calstatus)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("只有已获取样本的数据才能获取历史。",
                                "ProbabilityCalcFormPlugin_6", "mmc-mds-formplugin", new Object[] {}));
                return;
            }
        }
        params.put("clearProbability", true);

        // 保存样本用户选中数据
        BillList samplebilllistap = this.getView().getControl(SAMPLE_BILLLISTAP);
        ListSelectedRowCollection collection = samplebilllistap.getSelectedRows();

        // Saves the user's sample choice for this log: first the clear call for this log's rows in
        // t_mds_sample, then the update call for the checked ids. Primary keys are cast to Long,
        // and collecting into a set removes any duplicate ids.
        ProbabilityDBHelper.clearUserSelectField(logid, "t_mds_sample");
        ProbabilityDBHelper.updateUserSelectField(
                collection.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toSet()),
                "t_mds_sample");

        this.getView().updateView("probabilitylog_filter");
        Long orgid = curorg.getLong("id");
        params.put("probabilitylog.id", logid);
        params.put("curorg.id", orgid);
        // 触发耗时任务
        triggerFetchRecordTask(params);
    }

    /** 分析结果(概率) **/
    private void doAnalysis() {
        // 当前是否创建了一条日志
        DynamicObject log = (DynamicObject) this.getModel().getValue("probabilitylog_filter");
        DynamicObject curorg = (DynamicObject) this.getModel().getValue("curorg");
        Long logid = null;
        // 若当前没有记录，则提示创建失败
        Map<String, Object> params = new HashMap<String, Object>(16);
        if (log == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("日志创建失败。", "ProbabilityCalcFormPlugin_0",
                            "mmc-mds-formplugin", new Object[] {}));
            return;
        } else {
            logid = log.getLong("id");
            log = ProbabilityUtil.ProbabilityLog(logid);
            String calstatus = log.getString("calstatus");
            // Analysis is allowed only when the stored calstatus is D in either case; anything
            // else, including null, stops with a notification.
            if (!"D".equalsIgnoreCase(calstatus)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("只有已获取历史的数据才能分析结果。",
                                "ProbabilityCalcFormPlugin_5", "mmc-mds-formplugin", new Object[] {}));
                return;
            }
        }
        params.put("clearProbability", true);
        //保存用户选中历史数据
        BillList billlistap = this.getView().getControl(RECORD_BILLLISTAP);
        ListSelectedRowCollection collection = billlistap.getSelectedRows();

        // Same save sequence as in doFetchRecord, applied to the user's checked history rows in
        // t_mds_samplehisrecord.
        ProbabilityDBHelper.clearUserSelectField(logid, "t_mds_samplehisrecord");
        ProbabilityDBHelper.updateUserSelectField(
                collection.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toSet()),
                "t_mds_samplehisrecord");


        this.getView().updateView("probabilitylog_filter");
        Long orgid = curorg.getLong("id");
        params.put("probabilitylog.id", logid);
        params.put("curorg.id", orgid);
        // 触发耗时任务
        triggerDoAnalysisTask(params);
    }

    /** 触发耗时任务(获取样本历史) **/
    private void triggerFetchRecordTask(Map<String, Object> params) {
        // Pairs the task class with a localized title and a close callback, then run hands over
        // the parameter map.
        TaskTrigger trigger =
                new TaskTrigger(ProbabilityFetchRecordTask.class, this.getView(), ResManager
                        .loadKDString("获取样本历史使用数据", "ProbabilityCalcFormPlugin_1", "mmc-mds-formplugin", new Object[] {}));
        // The action id must match the string closedCallBack compares against, or the list refresh
        // and tab switch after the task will not happen.
        CloseCallBack closeCallBack = new CloseCallBack(this, "fetchrecordcallback");
        trigger.setCloseCallBack(closeCallBack);
        trigger.run(params);
    }

    /** 触发耗时任务(获取样本数据) **/
    private void triggerFetchSampleTask(Map<String, Object> params) {
        TaskTrigger trigger =
                new TaskTrigger(ProbabilityFetchSampleTask.class, this.getView(), ResManager
                        .loadKDString("获取样本数据", "ProbabilityCalcFormPlugin_2", "mmc-mds-formplugin", new Object[] {}));
        CloseCallBack closeCallBack = new CloseCallBack(this, "fetchsamplecallback");
        trigger.setCloseCallBack(closeCallBack);
        trigger.run(params);
    }

    /** 触发耗时任务(分析结果) **/
    private void triggerDoAnalysisTask(Map<String, Object> params) {
        TaskTrigger trigger =
                new TaskTrigger(ProbabilityAnalysisTask.class, this.getView(), ResManager
                        .loadKDString("分析结果", "ProbabilityCalcFormPlugin_3", "mmc-mds-formplugin", new Object[] {}));
        CloseCallBack closeCallBack = new CloseCallBack(this, "analysiscallback");
        trigger.setCloseCallBack(closeCallBack);
        trigger.run(params);
    }

    /** 触发耗时任务(引出数据) **/
    private void triggerDoExportTask(Map<String, Object> params) {
        TaskTrigger trigger =
                new TaskTrigger(ProbabilityExportTask.class, this.getView(), ResManager
                        .loadKDString("引出数据", "ProbabilityCalcFormPlugin_4", "mmc-mds-formplugin", new Object[] {}));
        CloseCallBack closeCallBack = new CloseCallBack(this, "exportcallback");
        trigger.setCloseCallBack(closeCallBack);
        trigger.run(params);
    }

    /**
     * Returns true when the validation error list is null or empty; one or more errors make the
     * step skip.
     */
    private boolean operationSuccess(OperationResult operationResult) {
        ValidateResultCollection resultCollection = operationResult.getValidateResult();
        List<ValidateResult> errResults = resultCollection.getValidateErrors();
        if (errResults != null && errResults.size() != 0) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // An org id of 0 leaves curorg as it was; otherwise the organization is loaded from the
        // cache of bos_org.
        long orgid = RequestContext.get().getOrgId();
        if (orgid != 0) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
            this.getModel().setValue("curorg", org);
        }
        // 初始化列表过滤条件
        initAllBillListFilter();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // For every callback, when the returned task info JSON says the task ended and its data
        // JSON has a failed key, that value is shown as an error. The action-specific handling
        // below runs whether or not a failure was reported.
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo =
                            SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            // The task data is parsed as an untyped Map, so only key presence is
                            // checked and the failed value is turned into text with
                            // String.valueOf.
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            if (dataMap.containsKey("failed")) {
                                this.getView().showErrorNotification(String.valueOf(dataMap.get("failed")));
                            }
                        }
                    }
                }
            }
        }
        // Each step's callback adds a fresh filter, restores selections where relevant, reloads
        // its own list and moves to its tab.
        if (StringUtils.equals(e.getActionId(), "fetchsamplecallback")) {
            BillList samplebilllistap = this.getView().getControl(SAMPLE_BILLLISTAP);
            // 刷新列表
            initBillListFilter(samplebilllistap);
            initBillListSelect(samplebilllistap, "mds_sample");
            samplebilllistap.refresh();
            // 切换页签
            Tab tab = getView().getControl("tabap");
            tab.activeTab("tabpageap");
        } else if (StringUtils.equals(e.getActionId(), "fetchrecordcallback")) {
            BillList recordbilllistap = this.getView().getControl(RECORD_BILLLISTAP);
            // 刷新列表
            initBillListFilter(recordbilllistap);
            initBillListSelect(recordbilllistap, "mds_samplerecord");
            recordbilllistap.refresh();
            // 切换页签
            Tab tab = getView().getControl("tabap");
            tab.activeTab("tabpageap1");
        } else if (StringUtils.equals(e.getActionId(), "analysiscallback")) {
            BillList resultbilllistap = this.getView().getControl(RESULT_BILLLISTAP);
            // 刷新列表
            initBillListFilter(resultbilllistap, getResultQFilter());
            resultbilllistap.refresh();
            // 切换页签
            Tab tab = getView().getControl("tabap");
            tab.activeTab("tabpageap2");
        } else if (StringUtils.equals(e.getActionId(), "exportcallback") && returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo =
                            SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            if (dataMap.containsKey("exportUrl")) {
                                String url = String.valueOf(dataMap.get("exportUrl"));
                                this.getView().download(url);
                            }
                        }
                    }
                }
            }
        }
    }

    /** 初始化列表过滤条件 **/
    private void initBillListFilter(BillList billist, QFilter customQFilter) {
        // The listener runs each time the list builds its query, so the log condition follows
        // whatever log is selected at that moment. With no log, the always-false condition 1 = 2
        // makes the list empty. customQFilter, by contrast, is captured when the listener is
        // added, so a changed grid condition reaches the list only through a newly added listener.
        // Example: log 5 plus a grid condition yields logid = 5 AND that condition.
        SetFilterListener filterListener = (SetFilterEvent setFilterEvent) -> {
            DynamicObject log = (DynamicObject) this.getModel().getValue("probabilitylog_filter");
            QFilter qFilter;
            if (log != null) {
                long logid = log.getLong("id");
                qFilter = new QFilter("logid", "=", logid);
            } else {
                qFilter = new QFilter("1", "=", 2);
            }
            if (customQFilter != null) {
                qFilter.and(customQFilter);
            }
            setFilterEvent.addCustomQFilter(qFilter);
        };
        billist.addSetFilterListener(filterListener);
    }

    /** 初始化列表过滤条件 **/
    private void initBillListFilter(BillList billist) {
        // Adds only the log condition with no extra filter.
        initBillListFilter(billist, null);
    }

    /** 初始化所有列表过滤条件 **/
    private void initAllBillListFilter() {
        // 样本
        BillList samplebilllistap = this.getView().getControl(SAMPLE_BILLLISTAP);
        // All three lists get log filters; only the result list also gets the advanced grid
        // condition.
        initBillListFilter(samplebilllistap);
        BillList recordbilllistap = this.getView().getControl(RECORD_BILLLISTAP);
        initBillListFilter(recordbilllistap);
        BillList resultbilllistap = this.getView().getControl(RESULT_BILLLISTAP);
        initBillListFilter(resultbilllistap, getResultQFilter());
    }

    public QFilter getResultQFilter() {
        // Serializes the grid's current condition to JSON and lets ProbabilityUtil build a QFilter
        // from it for the mds_probabilityresult entity, the same conversion the log snapshot
        // stores.
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterStr = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        return ProbabilityUtil.getQFilter(filterStr, "mds_probabilityresult");
    }
}
