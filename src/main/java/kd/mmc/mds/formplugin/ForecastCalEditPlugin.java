/*
 * Drives the edit form of a forecast calculation record: it checks and saves the record, opens a
 * modal run-settings form, turns the returned settings into a scheduler job and plan, and lets the
 * user stop a planned run. Before the "calculating" operation runs, beforeDoOperation validates
 * the record, takes a lock on the chosen plan and saves. afterDoOperation then starts the progress
 * bar. The bar's polls call sortEntryByResultSeq, which reloads the step log, rebuilds the entry
 * grid in step order and derives a percentage from the number of log rows. Run settings come back
 * through closedCallBack, which saves them and can start the job through runSgl.
 */
package kd.mmc.mds.formplugin;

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

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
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
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 * 类描述：预测计算方案编辑界面插件
 */
public class ForecastCalEditPlugin extends AbstractBillPlugIn implements ProgresssListener {
    /**
     * fcalplan
     */
    public static final String CO_FCALPLAN = "fcalplan";
    /**
     * predversion
     */
    public static final String CO_PREDVERSION = "predversion";
    /**
     * billno
     */
    public static final String CO_BILLNO = "billno";

    /**
     * number
     */
    public static final String CO_NUMBER = "number";

    /**
     * mds_forecastcal
     */
    public static final String MDS_FORECASTCAL = "mds_forecastcal";

    /**
     * 预测计算方案设置界面编码
     */
    public static final String MDS_FORECASTCALSET = "mds_forecastcalset";

    /**
     * mds_forecastcalplan
     */
    public static final String MDS_FORECASTCALPLAN = "mds_forecastcalplan";

    /**
     * 运行方式
     */
    public static final String CO_RUNNINGTYPE = "runningtype";
    /**
     * 有效期
     */
    public static final String CO_PREDTIME = "predtime";
    /**
     * 截止日期
     */
    public static final String CO_LOSEDATE = "losedate";
    /**
     * 刷新频率
     */
    public static final String CO_REPEATTYPE = "repeattype";
    /**
     * 刷新周期
     */
    public static final String CO_REPEAT = "repeat";
    /**
     * 每个星期哪几天
     */
    public static final String CO_DAYSOFWEEK = "daysofweek";
    /**
     * 每个月的哪几天
     */
    public static final String CO_DAYSOFMON = "daysofmon";
    /**
     * 操作
     */
    public static final String OP = "op";
    /**
     * 运算设置
     */
    public static final String OPCALCULATESETTING = "calculatesetting";

    /**
     * 重新计算
     */
    public static final String OPCALCULATING = "calculating";

    /**
     * 终止
     */
    public static final String OPTERMINATION = "tblstop";

    /**
     * 刷新频率_月
     */
    public static final String RMONTH = "1";

    /**
     * 即时或者延迟
     */
    public static final String RTDELAY = "1";

    /**
     * 即时
     */
    public static final String RTIMD = "0";

    /**
     * 运行中
     */
    public static final int RUNNING = 1;

    /**
     * 刷新频率_按周
     */
    public static final String RWEEK = "0";

    /**
     * 保存
     */
    public static final int SAVE = 0;

    /**
     * 取消
     */
    public static final int CANCEL = 2;

    /**
     * Shared across sessions and nodes, keyed by document number, so getUnRepeatNumber can see
     * numbers already handed out by any user.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("forecastcalnumber");
    /**
     * Compared with the form's id to tell an unsaved record (id 0) from a saved one.
     */
    private static final Long zeroLong = 0L;
    /**
     * Number of calculation steps that count as a full run: each log row is worth 100 / 4 = 25
     * percent.
     */
    private static final int stepCount = 4;
    /**
     * Upper limit on progress refreshes counted in the page cache; once reached, a finished run
     * stops the bar even below 100 percent.
     */
    private static final int MaxCount = 20;

    @Override
    public void registerListener(EventObject e) {
        // The progress bar is optional on the layout, so the listener is added only when the
        // control exists; the main toolbar is cast and used without a null check.
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
        Toolbar tb = (Toolbar) this.getView().getControl("tbmain");
        tb.addItemClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, so this assumes single-row changes.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (CO_FCALPLAN.equals(propertyName)) {
            DynamicObject fcalplan = (DynamicObject) newValue;
            if (fcalplan != null) {
                // Copies the selected plan's prediction version onto this record; clearing the
                // plan leaves the old version in place.
                this.getModel().setValue(CO_PREDVERSION, fcalplan.get(CO_PREDVERSION));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only entity operations are checked, and of those only "calculating"; every other
        // operation passes through untouched.
        if (args.getSource() instanceof DefaultEntityOperate) {
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            String operatekey = operate.getOperateKey();
            if (OPCALCULATING.equals(operatekey)) {
                // 预测结果表数据计算
                long id = (long) getModel().getValue("id");
                // An id of 0 means the record was never saved, so there is nothing to calculate
                // against yet.
                if (id == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先保存后再进行运算。", "ForecastCalEditPlugin_0", "mmc-mds-formplugin"));
                    args.setCancel(true);
                    return;
                }
                DynamicObject destobj = this.getModel().getDataEntity();
                DynamicObject scheme = destobj.getDynamicObject(CO_FCALPLAN);
                if (scheme == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择预测计算方案。", "ForecastCalEditPlugin_1", "mmc-mds-formplugin"));
                    args.setCancel(true);
                    return;
                }
                DynamicObject createorg = destobj.getDynamicObject("createorg");
                if (createorg == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择创建组织。", "ForecastCalEditPlugin_2", "mmc-mds-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The lock is taken only after the three field checks pass, so a cancel at an
                // earlier check never leaves a lock behind. A failed lock cancels the operation
                // and names the plan by its billno.
                boolean createLock = ForecastCalUtil.createLock(MDS_FORECASTCALPLAN, "modify",
                        String.valueOf(scheme.getPkValue()));
                if (!createLock) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s预测计算方案正在被其他预测运算使用，稍后请重试。",
                                    "ForecastCalEditPlugin_12", "mmc-mds-formplugin"), scheme.getString(CO_BILLNO)));
                    args.setCancel(true);
                    return;
                }
                // 启用计算时进行操作
                String enable = getModel().getDataEntity().getString("calstatus");
                // 计算状态不为空且不为"A"时，新建一条运算记录
                if (!"".equals(enable) && !"A".equals(enable)) {
                    // For any calculation status other than empty or "A", a fresh record is built
                    // instead of reusing this one. It copies the plan and creating org from the
                    // form, but takes the version from the plan itself.
                    ORM orm = ORM.create();
                    DynamicObject targetobj = orm.newDynamicObject(MDS_FORECASTCAL);
                    targetobj.set(CO_FCALPLAN, destobj.get(CO_FCALPLAN));
                    targetobj.set(CO_PREDVERSION, scheme.get(CO_PREDVERSION));
                    targetobj.set("createorg", destobj.get("createorg"));
                    // 生成不重复的单据编号
                    targetobj.set(CO_NUMBER, getUnRepeatNumber(targetobj));
                    // The new record starts at 0 percent so the progress bar begins from empty.
                    targetobj.set("calculatepro", 0);
                    targetobj.set("creator", RequestContext.get().getCurrUserId());
                    targetobj.set("createtime", Calendar.getInstance().getTime());
                    targetobj.set("modifier", RequestContext.get().getCurrUserId());
                    targetobj.set("modifytime", Calendar.getInstance().getTime());
                    // 增加新数据
                    this.getModel().createNewData(targetobj);
                    // 保存一条记录
                    SaveServiceHelper.save(new DynamicObject[] {targetobj});
                } else {
                    // For an empty or "A" status the current record is reused and only saved, so
                    // that it has an id and stored fields before calculating.
                    DynamicObject obj = this.getModel().getDataEntity();
                    // 保存当前方案
                    SaveServiceHelper.save(new DynamicObject[] {obj});
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Set straight on the data entity rather than through setValue, giving a default of -1 for
        // the validity period.
        getModel().getDataEntity().set(CO_PREDTIME, -1);
        long createorg = RequestContext.get().getOrgId();
        // Both the creating org and the using org default to the org of the current request.
        getModel().setValue("createorg", createorg);
        // 默认为当前组织
        getModel().setValue("useorg", createorg);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The bar is fetched here and used without a null check, unlike in registerListener.
        ProgressBar progressBar = this.getControl("progressbarap");
        String operatekey = args.getOperateKey();
        if (OPCALCULATING.equals(operatekey)) {
            progressBar.setPercent(0);
            progressBar.start();
            // Resets the refresh counter so the 20-refresh limit in sortEntryByResultSeq counts
            // from this run.
            getPageCache().put("count", "0");
            Toolbar tbar = (Toolbar) this.getView().getControl("tbmain");
            // Triggering the toolbar's refresh reloads the form after the operation has created or
            // saved the record.
            tbar.itemClick("refresh", "refresh");
        } else if (OPCALCULATESETTING.equals(operatekey)) {
            runSet();
        } else if ("suspend".equals(operatekey)) {
            // 终止
            termination();
        }
    }

    /**
     * 每次生成一个不重复的单据编号
     *
     * @param targetobj
     * @return String
     */
    public synchronized String getUnRepeatNumber(DynamicObject targetobj) {
        // The first number is asked for with a null third argument, and retries pass the org id as
        // a string. The loop runs until the distributed cache has no entry for the number, and the
        // winner is then cached so other sessions skip it. synchronized only serialises callers on
        // this plugin instance; cross-session uniqueness comes from the cache check.
        Long orgId = RequestContext.get().getOrgId();
        String newNum = CodeRuleServiceHelper.getNumber(MDS_FORECASTCAL, targetobj, null);
        // 若缓存中已有相同单据号，再次生成单据号
        while (getCacheString(newNum) != null) {
            newNum = CodeRuleServiceHelper.getNumber(MDS_FORECASTCAL, targetobj, String.valueOf(orgId));
        }
        cache.put(newNum, newNum);
        return newNum;
    }

    /**
     * 判断是否存在KEY
     *
     * @param newNum
     * @return String
     */
    private String getCacheString(String newNum) {
        // Returns null when no number has been recorded under that key, which is what ends the
        // loop in getUnRepeatNumber.
        return cache.get(newNum);
    }

    /**
     * 处理运算设置逻辑
     */
    private void runSet() {
        // Both a null primary key and an id of 0 count as unsaved.
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj.getPkValue() == null || obj.getLong("id") == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("运算方案没有保存，请保存后再操作。", "ForecastCalEditPlugin_4", "mmc-mds-formplugin"));
        } else {
            // The record is reloaded from the database, so the settings form shows stored values
            // rather than unsaved edits on screen.
            DynamicObject forecastcal =
                    BusinessDataServiceHelper.loadSingle(obj.getPkValue(), MDS_FORECASTCAL);
            showForm(this, this.getView(),
                    ForecastCalUtil.getSetParamsByScheme(forecastcal, RTDELAY));
        }
    }

    /**
     * 显示表单
     *
     * @param plugin
     * @param view
     * @param params
     */
    public void showForm(IFormPlugin plugin, IFormView view, Map<String, Object> params) {
        // 生成表单
        FormShowParameter form = new FormShowParameter();
        form.setFormId(MDS_FORECASTCALSET); // 预测计算方案设置界面编码
        form.getOpenStyle().setShowType(ShowType.Modal); // 设置弹出方式，默认为新标签页
        // The action id "closedcallback" sends the modal's return data back to closedCallBack on
        // this plugin.
        form.setCloseCallBack(new CloseCallBack(plugin, "closedcallback"));
        form.setCustomParams(params);
        // 显示出来
        view.showForm(form);
    }

    /***
     * 操作：终止
     */
    private void termination() {
        // Applies the same unsaved check as runSet before anything is locked.
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj.getPkValue() == null || obj.getLong("id") == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("运算方案没有保存，请保存后再操作。", "ForecastCalEditPlugin_4", "mmc-mds-formplugin"));
        } else {
            DynamicObject[] objs = {obj};
            if (ForecastCalUtil.isEmpty(objs)) {
                return;
            }
            // Collects at most one tip here; a null tip from disableSingleJob means the stop
            // succeeded, and showStopTip is given the tips together with the records.
            List<Map<String, String>> operations = new ArrayList<>(10);
            Map<String, String> tip = disableSingleJob(obj);
            if (tip != null) {
                operations.add(tip);
            }
            ForecastCalUtil.showStopTip(this.getView(), operations, objs);
        }
    }

    /**
     * 终止单个运行方案
     *
     * @param dynamicObject DynamicObject
     * @return Map<String, String> 提交失败的cue信息
     */
    private Map<String, String> disableSingleJob(DynamicObject dynamicObject) {
        // Order of work: take the "tblstop" lock on this record, reject when the status is not
        // plan or the calculation status is already stop or error, otherwise set stop, update,
        // release and refresh. Each rejection after the lock releases it before returning.
        if (dynamicObject == null) {
            return null;
        }
        // 单据状态
        String billstatus = dynamicObject.getString("status");
        // 计算状态
        String calcstatus = dynamicObject.getString("calstatus");
        String number = dynamicObject.getString(CO_NUMBER);
        // Keyed by document number, so the tip tells which record failed; the unsaved case uses an
        // empty key.
        Map<String, String> tip = new HashMap<>(1);
        if (dynamicObject.getPkValue() == null || dynamicObject.getLong("id") == 0) {
            tip.put("",
                    ResManager.loadKDString("运算方案没有保存，请保存后再操作。", "ForecastCalEditPlugin_4", "mmc-mds-formplugin"));
        }
        String pkValue = dynamicObject.getPkValue().toString();
        boolean createLock = ForecastCalUtil.createLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
        if (!createLock) {
            tip.put(number, ResManager.loadKDString("其他用户正在编辑此单据。", "ForecastCalEditPlugin_5", "mmc-mds-formplugin"));
            return tip;
        }
        // 单据状态非计划
        if (!ForecastCalUtil.Billstatus.PLAN.getCode().equals(billstatus)) {
            tip.put(number,
                    ResManager.loadKDString("非计划状态不能进行终止操作。", "ForecastCalEditPlugin_6", "mmc-mds-formplugin"));
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
            return tip;
        }
        // 计算状态-终止
        if (ForecastCalUtil.CalcStatus.STOP.getCode().equals(calcstatus)) {
            tip.put(number,
                    ResManager.loadKDString("计算状态为终止时不能进行终止操作。", "ForecastCalEditPlugin_7", "mmc-mds-formplugin"));
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
            return tip;
        }
        // 计算状态-错误
        if (ForecastCalUtil.CalcStatus.ERROR.getCode().equals(calcstatus)) {
            tip.put(number, ResManager.loadKDString("计算状态为错误时不能进行终止操作。", "ForecastCalEditPlugin_8", "mmc-mds-formplugin"));
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
            return tip;
        }

        // Only the calculation status changes; the document status stays at plan, and update
        // writes this existing row.
        dynamicObject.set("calstatus", ForecastCalUtil.CalcStatus.STOP.getCode());
        // 保存数据
        SaveServiceHelper.update(dynamicObject);
        ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
        getView().updateView();
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        // 处理预测计算单逻辑
        Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
        // The lock is keyed by this record's primary key, which is read before the return data is
        // checked.
        String pkValue = this.getView().getModel().getDataEntity().getPkValue().toString();
        // Closing the modal without returning data counts as a cancel; only the lock is released.
        if (csettings == null) {
            // 未返回设置数据时释放数据锁
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
            return;
        }
        Integer action = (Integer) csettings.get(OP);
        // The returned "op" value picks the action: 0 saves the settings, 1 saves and then starts
        // the job, 2 does nothing. The lock is released after every path.
        switch (action) {
            case SAVE:
                save(csettings);
                break;
            case RUNNING:
                save(csettings);
                // Passing null tells run the settings were just saved, so runSgl does not save
                // them a second time.
                run(null);
                break;
            case CANCEL:
                break;
            default:
                break;
        }
        // 释放数据锁
        ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPTERMINATION, pkValue);
    }

    /**
     * 保存运算设置弹出参数到运算方案中
     *
     * @param csetting
     */
    private void save(Map<String, Object> csetting) {
        // The data entity is fetched with the flag set to true, and the loop covers that single
        // object. The settings map's keys match the entity's field names.
        DynamicObject[] dynamicObjects = new DynamicObject[] {this.getModel().getDataEntity(true)};
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set(CO_RUNNINGTYPE, csetting.get(CO_RUNNINGTYPE));
            dynamicObject.set(CO_PREDTIME, csetting.get(CO_PREDTIME));
            dynamicObject.set(CO_LOSEDATE, csetting.get(CO_LOSEDATE));
            dynamicObject.set(CO_REPEATTYPE, csetting.get(CO_REPEATTYPE));
            dynamicObject.set(CO_REPEAT, csetting.get(CO_REPEAT));
            // Weekly and monthly day lists are mutually exclusive: the one not in use is cleared
            // to an empty string, so a stale list from an earlier choice is not kept.
            if (ForecastCalUtil.isWeek(csetting)) {
                dynamicObject.set(CO_DAYSOFWEEK, ForecastCalUtil.createExp(CO_DAYSOFWEEK, csetting));
                dynamicObject.set(CO_DAYSOFMON, "");
            } else {
                dynamicObject.set(CO_DAYSOFMON, ForecastCalUtil.createExp(CO_DAYSOFMON, csetting));
                dynamicObject.set(CO_DAYSOFWEEK, "");
            }
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }
    }

    /**
     * 根据运算设置弹出参数将运行方案加入job
     *
     * @param csettings
     */
    private void run(Map<String, Object> csettings) {
        // Works on the form's current record only, wrapped in an array so the shared error display
        // can report counts.
        DynamicObject[] selData = {this.getModel().getDataEntity()};
        if (ForecastCalUtil.isEmpty(selData)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ForecastCalEditPlugin_9", "mmc-mds-formplugin"));
            return;
        }
        boolean saved = false;
        // A null settings map is read as "already saved", which is how closedCallBack's call skips
        // a second save.
        if (csettings == null) {
            saved = true;
        }
        Map<String, String> errors = new HashMap<>();
        for (DynamicObject t : selData) {
            String msg = runSgl(saved, t, csettings);
            // runSgl returns an empty string on success, so only failures go into the error map,
            // keyed by document number.
            if (!"".equals(msg)) {
                errors.put(t.getString(CO_NUMBER), msg);
            }
        }
        // 提示失败cue
        ForecastCalUtil.showCalcErr(this.getView(), errors, selData.length);
    }

    /**
     * run单个运行方案设置
     *
     * @param saved
     * @param task
     * @param csettings
     * @return
     */
    private String runSgl(boolean saved, DynamicObject task, Map<String, Object> csettings) {
        // Steps: check that a running type is set, reject an expired record, replace any old plan,
        // recreate the job and plan, check the plan exists, then set statuses, dispatch or
        // schedule, and persist. Each exit releases the "calculating" lock on this record.
        if (!saved) {
            save(csettings);
        }
        String pkValue = task.getPkValue().toString();
        String runningType = task.getString(CO_RUNNINGTYPE);
        // An empty running type means the settings form was never saved, so no job can be built.
        if (runningType == null || "".equals(runningType)) {
            // 释放数据锁
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPCALCULATING, pkValue);
            return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。", "ForecastCalEditPlugin_10",
                    "mmc-mds-formplugin");
        }
        Date losedate = task.getDate("losedate");
        // Moves to yesterday's date and compares it with the expiry date; when DateUtil.comp
        // returns true the record counts as expired and no job is created.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        if (losedate != null && DateUtil.comp(c.getTime(), losedate)) {
            // 释放数据锁
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPCALCULATING, pkValue);
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。", "ForecastCalEditPlugin_11",
                    "mmc-mds-formplugin");
        }

        // 根据设置生成调度任务
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager =
                ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        String planId = task.getString("planid");
        // An existing plan id means an earlier run was scheduled. Its tasks are deleted, its
        // schedule disabled and the plan removed before a new one is made, so two plans never fire
        // for one record.
        if (!planId.isEmpty()) {
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
            jdp.deletePlan(planId);
        }
        // 初始化job
        JobInfo jobInfo = ForecastCalUtil.initJobInfo(task, 0, CO_NUMBER);
        // Any job with the id that initJobInfo produced is deleted first, so createJob starts from
        // a clean job rather than adding a second one.
        jdp.deleteJob(jobInfo.getId());
        String jobId = jdp.createJob(jobInfo);
        task.set("jobid", jobId);
        // 初始化planinfo
        PlanInfo planInfo = ForecastCalUtil.initPlanInfo(jobId, task);
        planId = jdp.createPlan(planInfo);

        // createPlan's result is checked in the schedule store. A missing plan gets exactly one
        // more createPlan attempt before the run is reported as failed.
        boolean isSuccess = sdao.existed(planId);
        // 计划不存在时重新创建一次，仍不存在则提示
        if (!isSuccess) {
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
        }
        if (!isSuccess) {
            // 释放数据锁
            ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPCALCULATING, pkValue);
            return ResManager.loadKDString("计算请求任务执行失败，调度计划创建失败。", "ForecastCalEditPlugin_13",
                    "mmc-mds-formplugin");
        }

        task.set("planid", planId);
        // A successful schedule puts the document into plan status. Running type "0" means
        // immediate and sets running; any other value sets wait.
        task.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
        if (!RTIMD.equals(runningType)) {
            task.set("calstatus", ForecastCalUtil.CalcStatus.WAIT.getCode());
        } else {
            task.set("calstatus", ForecastCalUtil.CalcStatus.RUNNING.getCode());
        }

        // 执行job
        if (RTIMD.equals(runningType)) {
            // Immediate runs are dispatched now. Others are left to the scheduler by enabling both
            // the plan and the job.
            JobClient.dispatch(jobInfo);
        } else {
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
        }
        // Persists the new jobid, planid and statuses; jobid was set on the task before the plan
        // was created.
        SaveServiceHelper.update(new DynamicObject[] {task});

        // 释放数据锁
        ForecastCalUtil.releaseLock(MDS_FORECASTCALPLAN, OPCALCULATING, pkValue);
        return "";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the step log grid and progress fields each time data is bound, not only while a
        // run is polled.
        sortEntryByResultSeq();
    }

    /**
     * 进度条监听事件
     *
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The percent computed from the reloaded log is handed back to the progress bar through
        // the event.
        int percent = sortEntryByResultSeq();
        progressEvent.setProgress(percent);
    }

    /**
     * 跟随进度条更新显示entry 页面条目内容
     */
    private int sortEntryByResultSeq() {
        // Unsaved records (null id or 0) have no log, so the method returns 0 without touching the
        // grid.
        Object id = this.getModel().getValue("id");
        if (id == null || zeroLong.compareTo((long) id) == 0) {
            return 0;
        }
        QFilter qfilter = new QFilter("id", "=", this.getModel().getValue("id"));
        String orderSeq = "execlogeentry.entrystepseq asc";
        // The query returns one row per log entry with the header fields repeated on each row, so
        // the row count is the number of logged steps.
        DynamicObjectCollection dyn = QueryServiceHelper.query(MDS_FORECASTCAL,
                "startdate, enddate, summin, status, calculatepro, execlogeentry.*",
                new QFilter[] {qfilter}, orderSeq);
        ProgressBar progressBar = this.getControl("progressbarap");
        int count = dyn.size();
        // A single row without a start date is read as a record that has not started, so it counts
        // as zero steps.
        if (count == 1) {
            DynamicObject firstRow = dyn.get(0);
            if (firstRow.getDate("startdate") == null) {
                count = 0;
            }
        }

        List<DynamicObject> list = new ArrayList<>(16);
        Iterator<DynamicObject> lits = dyn.iterator();
        while (lits.hasNext()) {
            list.add(lits.next());
        }
        // 步骤排序
        Collections.sort(list, new MdsEntrySeqComparotor());
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 清空原分录
        model.beginInit();
        model.deleteEntryData("execlogeentry");
        model.endInit();
        this.getView().updateView("execlogeentry");
        // 新增排序后分录数据
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        Iterator<DynamicObject> its = list.iterator();
        while (its.hasNext()) {
            DynamicObject entry = its.next();
            // The six field names line up by position with the six values passed to addRow.
            vs.addField("seq", new Object[0]);
            vs.addField("entryresult", new Object[0]);
            vs.addField("entrystepseq", new Object[0]);
            vs.addField("entrystepname", new Object[0]);
            vs.addField("entryoperatmin", new Object[0]);
            vs.addField("entrydetailmsg", new Object[0]);
            vs.addRow(new Object[] {entry.get("execlogeentry.seq"), entry.get("execlogeentry.entryresult"),
                    entry.get("execlogeentry.entrystepseq"), entry.get("execlogeentry.entrystepname"),
                    entry.get("execlogeentry.entryoperatmin"), entry.get("execlogeentry.entrydetailmsg")});
        }
        model.batchCreateNewEntryRow("execlogeentry", vs);
        // The header dates and total minutes come from the first row, which is enough because each
        // row carries the same header values. The grid, dates and minutes are all shown at once
        // after endInit.
        model.setValue("startdate", dyn.get(0).getString("startdate"));
        model.setValue("enddate", dyn.get(0).getString("enddate"));
        model.setValue("summin", dyn.get(0).getString("summin"));
        model.endInit();
        this.getView().updateView("execlogeentry");
        this.getView().updateView("startdate");
        this.getView().updateView("enddate");
        this.getView().updateView("summin");


        // 计算进度
        double doneRatio = count / (double) stepCount; // 运行步骤
        BigDecimal percentDecimal = BigDecimal.valueOf(doneRatio);
        percentDecimal = percentDecimal.multiply(new BigDecimal(100));
        // ROUND_DOWN drops any fraction so the percent never rounds up.
        Long percent = percentDecimal.setScale(0, BigDecimal.ROUND_DOWN).longValue();
        getModel().setValue("calculatepro", percent);
        progressBar.setPercent(percent.intValue());
        this.getView().updateView("progressBar");
        // 进度达到100或刷新次数达到上限时停止进度条
        Integer refreshCount =
                Integer.valueOf(this.getPageCache().get("count") == null ? "0" : getPageCache().get("count"));
        // The bar stops only when some row has status C, D or E and either the percent is 100 or
        // 20 refreshes have passed. Stopping also re-enables the "calculating" button.
        for (int n = 0; n < dyn.size(); n++) {
            String status = dyn.get(n).getString("status");
            if ("C".equals(status) || "D".equals(status) || "E".equals(status)) {
                if ((percent == 100) || (refreshCount >= MaxCount)) {
                    progressBar.stop();
                    this.getView().setEnable(true,  new String[]{"calculating"});
                    break;
                }
            }
        }
        // The counter goes up on every call, including calls from afterBindData, not only on
        // progress polls.
        refreshCount += 1;
        getPageCache().put("count", String.valueOf(refreshCount));
        // Clearing the changed flag keeps the rebuilt grid and fields from marking the form as
        // edited by the user.
        getModel().setDataChanged(false);

        return percent.intValue();
    }

    /**
     * entry执行步骤排序
     */
    public static class MdsEntrySeqComparotor implements Comparator<DynamicObject> {
        @Override
        public int compare(DynamicObject first, DynamicObject second) {
            String firstSeq = first.getString("execlogeentry.entrystepseq");
            String secondSeq = second.getString("execlogeentry.entrystepseq");
            // 均为纯数字
            if (!firstSeq.contains("-") && !secondSeq.contains("-")) {
                // Both plain: the numeric difference, e.g. "4" against "2" gives 2, so "2" sorts
                // first.
                int firstStep = Integer.parseInt(firstSeq);
                int secondStep = Integer.parseInt(secondSeq);
                return firstStep - secondStep;
            }
            // first为型如：3-1的结构、second为纯数字
            else if (firstSeq.contains("-") && !secondSeq.contains("-")) {
                // Only the part before the first dash is parsed, e.g. "3-1" becomes 3.
                int firstStep = Integer.parseInt(firstSeq.split("-")[0]);
                int secondStep = Integer.parseInt(secondSeq);
                return firstStep - secondStep;
            }
            // first为纯数字, second为型如：3-1的结构
            else if (!firstSeq.contains("-") && secondSeq.contains("-")) {
                int secondStep = Integer.parseInt(secondSeq.split("-")[0]);
                int firstStep = Integer.parseInt(firstSeq);
                return firstStep - secondStep;
            }
            // 均为型如：3-1,3-2结构
            else {
                // Both dashed: compared character by character, e.g. "3-1" sorts before "3-2".
                return firstSeq.compareTo(secondSeq);
            }
        }
    }
}
