/*
 * Runs a planning-execution bill form. It validates and saves the bill before a calculation, turns
 * the bill's run settings into a scheduler job and plan, stops that schedule on suspend, and shows
 * calculation progress. A calculation passes through beforeDoOperation, which saves the bill or a
 * copy of it, and then afterDoOperation, which starts the progress bar. Each progress tick then
 * calls sortEntryByResultSeq, which reloads the execution log, rebuilds it in step order and
 * derives the percent. The page cache key "count" is reset by afterDoOperation and incremented by
 * sortEntryByResultSeq to cap the number of refreshes.
 */
package kd.mmc.mds.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/**
 * Implements ProgresssListener so that each tick of its own progress bar reloads the log through
 * onProgress.
 */
public class PlanExecEditPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Number of log steps that counts as full progress: the percent is the number of rows found
     * divided by this, times 100, rounded down.
     */
    private int stepCount = 5;

    // 进度条最大刷新次数
    private int MaxCount = 20;

    /**
     * Boxed zero used to test the loaded id, so an unsaved bill (id 0) skips the log reload.
     */
    private Long zeroLong = 0L;

    /**
     * The progress bar may be absent from the layout, hence the null check; when it is present,
     * its ticks call onProgress. Toolbar item clicks are also routed to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
        Toolbar tb = (Toolbar) this.getView().getControl("tbmain");
        tb.addItemClickListener(this);

    }


    /**
     * Only entity operations are inspected, and only the calculating key is acted on; every failed
     * check cancels the operation after showing a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof DefaultEntityOperate) {
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            String operatekey = operate.getOperateKey();

            // 调起运算方案
            if ("calculating".equals(operatekey)) {

                // An id of 0 means the bill has never been saved, so calculation is refused.
                long id = (long) this.getModel().getValue("id");
                // 未保存时不能运算
                if (id == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存后再进行运算。", "PlanExecEditPlugin_0", "mmc-mds-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                DynamicObject destobj = this.getModel().getDataEntity();
                // 需求计划方案
                DynamicObject scheme = destobj.getDynamicObject("rplancal");
                if (scheme == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需求计划方案。", "PlanExecEditPlugin_1", "mmc-mds-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 加锁
                boolean createLock = CalcuColumns.createLock("mds_rplancal", "modify", String.valueOf(scheme.getPkValue()));
                // The lock is keyed by the scheme's primary key, so two bills that use one demand
                // plan scheme cannot start a calculation at the same time; the message names the
                // scheme's billno.
                if (!createLock) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s计划方案正在被其他运算方案使用，稍后请重试。", "PlanExecEditPlugin_14", "mmc-mds-formplugin", new Object[0]),  scheme.getString("billno")));
                    args.setCancel(true);
                    return;
                }
                // 计算状态为空或A时直接保存，否则克隆新单据
                String enable = this.getModel().getDataEntity().getString("enable");
                if ("".equals(enable) || "A".equals(enable)) {

                    if (this.getModel().getDataEntity().get("rplancal") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("需求计划方案不能为空。", "PlanExecEditPlugin_3", "mmc-mds-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    if (this.getModel().getDataEntity().get("createorg") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("创建组织不能为空。", "PlanExecEditPlugin_4", "mmc-mds-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    DynamicObject obj = this.getModel().getDataEntity();
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                } else {
                    // 克隆一个新单据
                    ORM orm = ORM.create();
                    DynamicObject targetobj = orm.newDynamicObject("mds_planexec");
                    targetobj.set("rplancal", destobj.get("rplancal"));
                    targetobj.set("createorg", destobj.get("createorg"));
                    // The number comes from the mds_planexec code rule, evaluated against a copy
                    // that already carries its scheme and org.
                    String number = getUnRepeatNumber(targetobj);
                    targetobj.set("number", number);
                    // 创建时计算方案进度为0
                    targetobj.set("calculatepro", 0);
                    targetobj.set("creator", RequestContext.get().getCurrUserId());
                    targetobj.set("createtime", Calendar.getInstance().getTime());
                    targetobj.set("modifier", RequestContext.get().getCurrUserId());
                    targetobj.set("modifytime", Calendar.getInstance().getTime());
                    // Loading the copy into the model before saving it makes the form show the new
                    // bill rather than the old one.
                    this.getModel().createNewData(targetobj);
                    SaveServiceHelper.save(new DynamicObject[]{targetobj});

                }

            }
        }
    }


    /**
     * Synchronized on this plugin instance only, so it serialises calls within one form view but
     * not across views.
     */
    public synchronized String getUnRepeatNumber(DynamicObject targetobj) {
        return CodeRuleServiceHelper.getNumber("mds_planexec", targetobj, null);
    }

    public void afterCreateNewData(EventObject e) {

        // A new bill starts with predtime -1, and both the creating org and the using org default
        // to the current org.
        this.getModel().getDataEntity().set("predtime", -1);
        long createorg = RequestContext.get().getOrgId();
        this.getModel().setValue("createorg", createorg);
        this.getModel().setValue("useorg", createorg);

        // A "params" custom parameter carries the scheme to run. It is either a JSONArray whose
        // first element maps pkv to the scheme id, or the id itself as a Long. Any other type
        // leaves rplancal unset, yet save and calculating are still attempted.
        Object object = this.getView().getFormShowParameter().getCustomParams().get("params");
        if (object != null) {
            if (object instanceof JSONArray) {
                JSONArray params = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("params");
                Map<String, Object> map = (Map) params.get(0);
                if (map != null) {
                    Object pkValue = map.get("pkv");
                    this.getModel().setValue("rplancal", pkValue);
                }
            } else if (object instanceof Long) {
                this.getModel().setValue("rplancal", object);
            }
            // These options suppress messages, warnings and interaction and mark rights as held,
            // so save and calculating run without prompts as soon as the form opens; calculating
            // is invoked only if save succeeds.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isshowmessage", String.valueOf(false));
            operateOption.setVariableValue("ignorewarn", String.valueOf(true));
            operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            operateOption.setVariableValue("ishasright", String.valueOf(true));
            OperationResult saveResult = this.getView().invokeOperation("save", operateOption);
            if (saveResult.isSuccess()) {
                OperationResult operationResult = this.getView().invokeOperation("calculating", operateOption);
                if (operationResult.isSuccess()) {
                    // Clearing the custom params after a successful run means this view does not
                    // read the same params again.
                    this.getView().getFormShowParameter().getCustomParams().clear();
                    this.getView().showSuccessNotification(ResManager.loadKDString("已提交后台运行，通过刷新按钮刷新状态。", "PlanExecEditPlugin_5", "mmc-mds-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * Dispatches on the operation that just ran: calculating resets and starts the bar,
     * calculatesetting opens the run settings form, and suspend stops the schedule.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        ProgressBar progressBar = this.getControl("progressbarap");
        String operatekey = args.getOperateKey();

        if ("calculating".equals(operatekey)) {
            progressBar.setPercent(0);
            progressBar.start();
            // The refresh counter restarts at 0 for each new calculation, so the MaxCount cap
            // applies per run. A simulated click on the refresh item then follows.
            this.getPageCache().put("count", "0");
            Toolbar tbar = (Toolbar) this.getView().getControl("tbmain");
            tbar.itemClick("refresh", "refresh");
        } else if ("calculatesetting".equals(operatekey)) {
            runSet();
        } else if ("suspend".equals(operatekey)) {
            termination();
        }


    }


    /**
     * 执行终止
     */
    private void termination() {
        // Nothing happens for an unsaved bill or when CalcuColumns.isEmpty rejects the one-element
        // array.
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj.getPkValue() == null || obj.getLong("id") == 0) { //未保存数据
            return;
        }
        DynamicObject[] objs = new DynamicObject[]{obj};

        if (CalcuColumns.isEmpty(objs)) {
            return;
        }

        // Only a failed stop produces a tip, keyed by bill number; on success an empty list is
        // still passed to showStopTip together with the bill.
        List<Map<String, String>> operations = new ArrayList<>(10);
        Map<String, String> tip = disableSingleJob(obj);
        if (tip != null) {
            operations.add(tip);
        }

        CalcuColumns.showStopTip(this.getView(), operations, objs);
    }

    /**
     * Returns null when the stop succeeds, otherwise a map from the bill number to the reason. It
     * takes the tblstop lock on the bill id, then requires PLAN bill status and a calculation
     * status that is neither STOP nor ERROR. It then removes the schedule, marks the bill STOP and
     * saves it. Each exit after the lock is taken releases that lock.
     */
    private Map<String, String> disableSingleJob(DynamicObject bill) {
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        String billstatus = bill.getString("status");
        String calcstatus = bill.getString("enable");
        String planId = bill.getString("planid");
        String billno = bill.getString("number");

        Map<String, String> tip = new HashMap<>(1);
        if (bill.getPkValue() == null || bill.getLong("id") == 0) { //未保存数据
            String msg = ResManager.loadKDString("运算方案没有保存，请保存后再操作", "PlanExecEditPlugin_6", "mmc-mds-formplugin", new Object[0]);
            tip.put("", msg); //不用单据编码前缀
        }
        boolean createLock = CalcuColumns.createLock("mds_planexec", "tblstop", bill.getPkValue().toString());
        if (!createLock) {
            tip.put(billno, ResManager.loadKDString("其他用户正在编辑此单据。", "PlanExecEditPlugin_7", "mmc-mds-formplugin", new Object[0]));
            return tip;
        }
        if (!CalcuColumns.Billstatus.PLAN.getCode().equals(billstatus)) {
            tip.put(billno, ResManager.loadKDString("非计划状态不能进行终止操作。", "PlanExecEditPlugin_8", "mmc-mds-formplugin", new Object[0]));
            CalcuColumns.releaseLock("mds_planexec", "tblstop", bill.getPkValue().toString());
            return tip;
        }
        if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcstatus)) {
            tip.put(billno, ResManager.loadKDString("计算状态为终止时不能进行终止操作。", "PlanExecEditPlugin_9", "mmc-mds-formplugin", new Object[0]));
            CalcuColumns.releaseLock("mds_planexec", "tblstop", bill.getPkValue().toString());
            return tip;
        }
        if (CalcuColumns.CalcStatus.ERROR.getCode().equals(calcstatus)) {
            tip.put(billno, ResManager.loadKDString("计算状态为错误时不能进行终止操作。", "PlanExecEditPlugin_10", "mmc-mds-formplugin", new Object[0]));
            CalcuColumns.releaseLock("mds_planexec", "tblstop", bill.getPkValue().toString());
            return tip;
        }
        // Tasks are deleted before the schedule is disabled, and both happen only if the scheduler
        // still knows the planid; the bill is set to STOP either way.
        if (sdao.existed(planId)) { //停用调度计划
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
        }
        bill.set("enable", CalcuColumns.CalcStatus.STOP.getCode()); //“状态”标记为终止状态
        SaveServiceHelper.update(bill);
        CalcuColumns.releaseLock("mds_planexec", "tblstop", bill.getPkValue().toString());
        // Refreshes the form so that the new STOP status is shown.
        this.getView().updateView();
        return null;
    }


    /**
     * A null return means the dialog closed without settings, so only the calculatesetting lock on
     * this bill is released. For op 0 the settings are saved; for op 1 they are saved and then run
     * with null, so runSgl does not save them again. Any other op only releases the lock.
     */
    public void closedCallBack(ClosedCallBackEvent closed) {
        Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
        if (csettings == null) {
            CalcuColumns.releaseLock("mds_planexec", "calculatesetting", this.getView().getModel().getDataEntity().getPkValue().toString());
            return;
        }
        Integer action = (Integer) csettings.get("op");
        switch (action) {
            case 0:
                this.save(csettings);
                break;
            case 1:
                this.save(csettings);
                run(null);
                break;

        }
        CalcuColumns.releaseLock("mds_planexec", "calculatesetting", this.getView().getModel().getDataEntity().getPkValue().toString());
    }

    /**
     * Works on a one-element array that holds the current bill; a null settings map sets saved to
     * true so runSgl skips saving. Each non-empty message from runSgl is stored under the bill
     * number and shown by showCalcErr together with the bill count.
     */
    private void run(Map<String, Object> csettings) {
        DynamicObject[] selData = new DynamicObject[]{this.getModel().getDataEntity()};
        if (CalcuColumns.isEmpty(selData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PlanExecEditPlugin_11", "mmc-mds-formplugin", new Object[0]));
            return;
        }
        boolean saved = false;
        if (csettings == null) {
            saved = true;
        }
        Map<String, String> errors = new HashMap<>();
        for (DynamicObject t : selData) {
            String msg = runSgl(saved, t, csettings);
            if (!"".equals(msg)) {
                errors.put(t.getString("number"), msg);
            }
        }
        CalcuColumns.showCalcErr(this.getView(), errors, selData.length);
    }

    /**
     * 调用 createJob 和 createPlan 生成调度和任务
     */
    private String runSgl(boolean saved, DynamicObject task, Map<String, Object> csettings) {

        // Returns an empty string on success or a localized reason on failure, and every return
        // releases the calculating lock on the task id. The order is: optional save, checks on the
        // running type and the lose date, removal of any old plan, creation of a new job and plan,
        // and then dispatch or enabling followed by the bill update.
        if (!saved) {
            save(csettings);
        }

        // A blank running type means run settings were never saved for this bill.
        String runningType = task.getString("runningtype");
        if (runningType == null || "".equals(runningType)) {
            CalcuColumns.releaseLock("mds_planexec", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。", "PlanExecEditPlugin_12", "mmc-mds-formplugin", new Object[0]);
        }

        Date losedate = task.getDate("losedate");
        // c holds the current time minus one day; when DateUtil.comp of that time and losedate
        // returns true, the task is reported as expired.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        if (losedate != null && DateUtil.comp(c.getTime(), losedate)) {
            CalcuColumns.releaseLock("mds_planexec", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。", "PlanExecEditPlugin_13", "mmc-mds-formplugin", new Object[0]);
        }

        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        String planId = task.getString("planid");
        // An existing plan is removed first (its tasks deleted, its schedule disabled and the plan
        // deleted), so only the plan created below stays linked to the bill.
        if (!planId.isEmpty()) {
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
            jdp.deletePlan(planId);
        }

        // The job is built from the bill with the ordinal of the XQJH_CAL calculation type, and
        // any earlier job with the same id is deleted before createJob runs.
        JobInfo jobInfo = PlanExecCommonUtil.initJobInfo(task, CalcuColumns.Caltype.XQJH_CAL.ordinal(), "number");

        jdp.deleteJob(jobInfo.getId());
        String jobId = jdp.createJob(jobInfo);
        task.set("jobid", jobId);
        PlanInfo planInfo = PlanExecCommonUtil.initPlanInfo(jobId, task);
        planId = jdp.createPlan(planInfo);
        // sdao.existed confirms that the plan reached the schedule store; createPlan is tried once
        // more, and a second miss returns an error.
        boolean isSuccess = sdao.existed(planId);
        if (!isSuccess) { //计划未生成时重新创建一次
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
        }
        if (!isSuccess) {
            CalcuColumns.releaseLock("mds_planexec", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，调度计划创建失败。", "PlanExecEditPlugin_15", "mmc-mds-formplugin", new Object[0]);
        }

        task.set("planid", planId);
        task.set("status", CalcuColumns.Billstatus.PLAN.getCode());
        // Running type 0 means run now: enable becomes RUNNING and the job is dispatched directly.
        // Any other type waits for the schedule: enable becomes WAIT, and both the plan and the
        // job are enabled.
        if (!"0".equals(runningType)) {
            task.set("enable", CalcuColumns.CalcStatus.WAIT.getCode());
        } else {
            task.set("enable", CalcuColumns.CalcStatus.RUNNING.getCode());
        }
        if ("0".equals(runningType)) {
            JobClient.dispatch(jobInfo);
        } else {
            scheduleManager.enableSchedule(planId); //启用计划
            scheduleManager.enableJob(jobId); //启用作业
        }

        // The bill is written only after dispatch or enabling, so jobid, planid, status and enable
        // are stored together.
        SaveServiceHelper.update(new DynamicObject[]{task});
        CalcuColumns.releaseLock("mds_planexec", "calculating", task.getPkValue().toString());
        return "";
    }


    /**
     * Copies the returned settings into the bill held by getDataEntity(true) and saves it;
     * csetting must not be null. Weekly settings fill daysofweek from createExp and blank
     * daysofmon, otherwise the reverse, so only one repeat pattern is stored.
     */
    private void save(Map<String, Object> csetting) {

        final DynamicObject[] selectedData = new DynamicObject[]{this.getModel().getDataEntity(true)};
        for (DynamicObject o : selectedData) {

            o.set("runningtype", csetting.get("runningtype"));
            o.set("predtime", csetting.get("predtime"));
            o.set("losedate", csetting.get("losedate"));
            o.set("repeattype", csetting.get("repeattype"));
            o.set("repeat", csetting.get("repeat"));
            if (CalcuColumns.isWeek(csetting)) {
                o.set("daysofweek", CalcuColumns.createExp("daysofweek", csetting));
                o.set("daysofmon", "");
            } else {
                o.set("daysofmon", CalcuColumns.createExp("daysofmon", csetting));
                o.set("daysofweek", "");
            }
            SaveServiceHelper.save(new DynamicObject[]{o});
        }
    }


    /**
     * 打开运算设置界面
     */
    private void runSet() {

        // Unsaved bills are ignored. The bill is reloaded from the database, so the settings form
        // receives the stored values built by getSetParamsByScheme.
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj.getPkValue() == null || obj.getLong("id") == 0) { //未保存数据
            return;
        }
        DynamicObject planexec = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mds_planexec");

        CalcuColumns.showForm(this, this.getView(),
                PlanExecCommonUtil.getSetParamsByScheme(planexec, "1"));
    }

    /**
     * Every data bind rebuilds the log entry in step order and refreshes the progress display.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        sortEntryByResultSeq();
    }

    /**
     * Returns 0 for an unsaved bill without touching the form. Otherwise it queries the header
     * times and all log rows for this bill, then sorts them with MdsEntrySeqComparotor and
     * replaces the execlogeentry rows in the model. It also copies the start, end and total
     * minutes and sets the progress from the row count. It returns the same percent it writes to
     * calculatepro and the bar.
     */
    private int sortEntryByResultSeq() {
        Object id = this.getModel().getValue("id");

        if (id == null || 0 == zeroLong.compareTo((Long) id)) {
            return 0;
        }

        QFilter qfilter = new QFilter("id", "=", this.getModel().getValue("id"));
        // a-b-c
        String orderSeq = "execlogeentry.entrystepseq asc";
        // Selecting entry fields along with header fields returns one row per log entry, and each
        // row repeats the header values.
        DynamicObjectCollection dyn = QueryServiceHelper.query("mds_planexec", "startdate,enddate,summin,status,calculatepro,execlogeentry.*", new QFilter[]{qfilter}, orderSeq);
        ProgressBar progressBar = this.getControl("progressbarap");

        // count is the number of rows, that is, the logged steps; a single row without a start
        // date counts as 0 because calculation has not started.
        int count = dyn.size();
        if (count == 1) {
            DynamicObject firstRow = dyn.get(0);
            // 未开始运算时进度为0
            if (firstRow.getDate("startdate") == null)
                count = 0;
        }
        List<DynamicObject> list = new ArrayList<>(16);
        Iterator<DynamicObject> lits = dyn.iterator();
        while (lits.hasNext()) {
            list.add(lits.next());
        }
        // Rows are sorted in memory by step number with an optional branch suffix, whatever order
        // the query returned them in.
        Collections.sort(list, new MdsEntrySeqComparotor());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The old rows are cleared and the grid refreshed before the sorted rows are added back in
        // one batch, each step inside its own beginInit/endInit pair.
        model.beginInit();
        model.deleteEntryData("execlogeentry");
        model.endInit();
        getView().updateView("execlogeentry");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        Iterator<DynamicObject> its = list.iterator();
        while (its.hasNext()) {
            DynamicObject entry = its.next();
            vs.addField("seq", new Object[0]);
            vs.addField("entryresult", new Object[0]);
            vs.addField("entrystepseq", new Object[0]);
            vs.addField("entrystepname", new Object[0]);
            vs.addField("entryprocessdata", new Object[0]);
            vs.addField("entryoperatmin", new Object[0]);
            vs.addField("entrydetailmsg", new Object[0]);
            // Each sorted row is copied into the entry with its values in the same order as the
            // field names added above.
            vs.addRow(new Object[]{entry.get("execlogeentry.seq"), entry.get("execlogeentry.entryresult"), entry.get("execlogeentry.entrystepseq"), entry.get("execlogeentry.entrystepname"), entry.get("execlogeentry.entryprocessdata"), entry.get("execlogeentry.entryoperatmin"), entry.get("execlogeentry.entrydetailmsg")});
        }
        model.batchCreateNewEntryRow("execlogeentry", vs);
        // Start date, end date and total minutes are read from the first row, since header values
        // repeat on every row.
        model.setValue("startdate", dyn.get(0).getString("startdate"));
        model.setValue("enddate", dyn.get(0).getString("enddate"));
        model.setValue("summin", dyn.get(0).getString("summin"));
        model.endInit();
        getView().updateView("execlogeentry");
        getView().updateView("startdate");
        getView().updateView("enddate");
        getView().updateView("summin");

        // Example: 3 rows give 3 / 5 = 0.6, times 100 gives 60; 1 row with a start date gives 20.
        // Rounding down keeps a fractional percent from showing the next whole number.
        double doneRatio = (double) count / stepCount;
        BigDecimal percentDecimal = BigDecimal.valueOf(doneRatio);
        percentDecimal = percentDecimal.multiply(new BigDecimal(100));
        Long percent = percentDecimal.setScale(0, BigDecimal.ROUND_DOWN).longValue();
        this.getModel().setValue("calculatepro", percent);
        progressBar.setPercent(percent.intValue());
        getView().updateView("progressbarap");
        // The refresh counter is kept in the page cache as text and read as 0 when absent.
        Integer refreshCount = Integer.valueOf(this.getPageCache().get("count") == null ? "0" : this.getPageCache().get("count"));
        for (int n = 0; n < dyn.size(); n++) {
            // 状态为C、D、E且进度已满或刷新次数达到上限时停止进度条
            String status = dyn.get(n).getString("status");
            if ("C".equals(status) || "D".equals(status) || "E".equals(status)) {
                if (percent == 100 || refreshCount >= MaxCount) {
                    progressBar.stop();
                    // Stopping the bar also enables the calculating button again so that another
                    // run can start.
                    this.getView().setEnable(Boolean.TRUE, new String[]{"calculating"});
                    break;
                }
            }
        }
        // The counter grows on every call, so after a finished status the bar stops once 20
        // earlier refreshes have been counted, even if fewer than 5 steps were logged.
        this.getPageCache().put("count", String.valueOf(++refreshCount));
        // Clearing the changed flag keeps the rebuilt entry and progress values from marking the
        // bill as modified.
        this.getModel().setDataChanged(false);
        return percent.intValue();
    }


    /**
     * Each bar tick reloads the log and reports the same percent that was written to calculatepro.
     */
    public void onProgress(ProgressEvent event) {
        int percent = sortEntryByResultSeq();
        event.setProgress(percent);
    }

    /**
     * Orders step sequences such as "3" or "3-2" by the number before the dash, and every part
     * before a dash must parse as an int. A plain step against a branch compares main numbers
     * only, so "2" and "2-1" tie and keep their list order because Collections.sort is stable. Two
     * branches with equal main numbers fall back to string order, so "3-10" comes before "3-2".
     */
    public static class MdsEntrySeqComparotor implements Comparator<DynamicObject> {
        @Override
        public int compare(DynamicObject first, DynamicObject second) {
            String firstSeq = first.getString("execlogeentry.entrystepseq");
            String secondSeq = second.getString("execlogeentry.entrystepseq");
            // 双方均不带分支时正常排序
            if (!firstSeq.contains("-") && !secondSeq.contains("-")) {
                int firstStep = Integer.parseInt(firstSeq);
                int secondStep = Integer.parseInt(secondSeq);
                // The sign of the difference gives the order: comparing 1 with 4 returns -3, so
                // step 1 comes first.
                return firstStep - secondStep;
            }
            // 存在一方是分支
            else if (firstSeq.contains("-") && !secondSeq.contains("-")) {
                int firstStep = Integer.parseInt(firstSeq.split("-")[0]);
                int secondStep = Integer.parseInt(secondSeq);
                return firstStep - secondStep;
            } else if (!firstSeq.contains("-") && secondSeq.contains("-")) {
                int secondStep = Integer.parseInt(secondSeq.split("-")[0]);
                int firstStep = Integer.parseInt(firstSeq);
                return firstStep - secondStep;
            }
            // 双方均为分支时先比较主步骤号
            int diff = Integer.parseInt(firstSeq.split("-")[0]) - Integer.parseInt(secondSeq.split("-")[0]);
            return diff != 0 ? diff : firstSeq.compareTo(secondSeq);
        }
    }

}
