/*
 * List plugin for forecast calculation bills that acts on the selected rows after list operations
 * run. The calculatesetting operation locks the one selected bill and opens a modal settings form.
 * closedCallBack receives that form's result, copies the settings onto the selected bills and, for
 * the running action, schedules each bill through runSgl. The suspend operation sets each eligible
 * bill's calculation status to stop and reports refused bills by number. Selected rows are
 * reloaded through selectedData, and each action takes a lock keyed by entity, operation name and
 * primary key.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 * 预测运算列表插件
 */
public class ForecastCalListPlugin
    extends AbstractListPlugin {

  /**
   * Field keys of the forecast calculation bill; save also uses several of them as keys into the
   * map returned by the settings form.
   */
  public static final String CO_TOOLBAR = "toolbarap";
  public static final String CO_DAYSOFMON = "daysofmon";
  public static final String CO_DAYSOFWEEK = "daysofweek";
  public static final String CO_JOBID = "jobid";
  public static final String CO_LOSEDATE = "losedate";
  public static final String CO_NUMBER = "number";
  public static final String CO_BILLNO = "billno";
  public static final String CO_PLANID = "planid";
  public static final String CO_PREDTIME = "predtime";
  public static final String CO_REPEAT = "repeat";
  public static final String CO_REPEATTYPE = "repeattype";
  public static final String CO_RUNNINGTYPE = "runningtype";

  /**
   * Operation names that also name the lock for each action; termination locks under OPTERMINATION
   * even though the operation that triggers it is suspend.
   */
  public static final String OPCALCULATING = "calculating";
  public static final String OPTERMINATION = "tblstop";
  public static final String OPCALCULATESETTING = "calculatesetting";
  public static final String MDS_FORECASTCAL = "mds_forecastcal";
  public static final String MDS_FORECASTCALSET = "mds_forecastcalset";

  /**
   * OP is the key of the action code in the settings form's return map; a running type equal to
   * RTIMD makes runSgl dispatch the job at once instead of enabling a schedule.
   */
  public static final String OP = "op";
  public static final String RTIMD = "0";

  /**
   * Action codes read under OP: SAVE only saves, RUNNING saves and then runs, and CANCEL has no
   * case in closedCallBack.
   */
  public static final int RUNNING = 1;
  public static final int SAVE = 0;
  public static final int CANCEL = 2;

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addItemClickListeners("toolbarap");
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    String operatekey = afterDoOperationEventArgs.getOperateKey();
    if ("calculatlistsing".equals(operatekey)) {
      this.getView().updateView();
    } else if (OPCALCULATESETTING.equals(operatekey)) {
      this.setCalculatesetting();
    } else if ("suspend".equals(operatekey)) {
      ScheduleDao scheduleDao =
          ExecutorService.getInstance().getObjectFactory().getScheduleDao();
      TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
      this.termination(scheduleDao, tdao);
    }
  }

  /**
   * Needs exactly one selected row: with none it returns silently, and with more than one it shows
   * an error. The lock taken here is released only in closedCallBack. If createLock fails, no form
   * opens and no message is shown.
   */
  private void setCalculatesetting() {
    BillList list = this.getView().getControl("billlistap");
    ListSelectedRowCollection srows = list.getSelectedRows();
    if (srows == null || srows.isEmpty()) {
      return;
    }

    if (srows.size() > 1) {
      this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。", "ForecastCalListPlugin_0", "mmc-mds-formplugin", new Object[0]));
      return;
    }

    Object pk = srows.get(0).getPrimaryKeyValue();
    DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, MDS_FORECASTCAL);

    boolean runlock = ForecastCalUtil.createLock(MDS_FORECASTCAL, OPCALCULATESETTING, pk.toString());
    if (runlock){
      this.showForm(this, this.getView(), ForecastCalUtil.getSetParamsByScheme(obj, "1"));
    }
  }

  /**
   * The given params become the form's custom parameters, and the form's return data comes back to
   * closedCallBack of the given plugin under the action id closedcallback.
   */
  public void showForm(IFormPlugin plugin, IFormView view, Map<String, Object> params) {
    FormShowParameter form = new FormShowParameter();
    form.setFormId(MDS_FORECASTCALSET);
    form.getOpenStyle().setShowType(ShowType.Modal);
    form.setCloseCallBack(new CloseCallBack(plugin, "closedcallback"));
    form.setCustomParams(params);
    view.showForm(form);
  }

  private void termination(ScheduleDao scheduleDao, TaskDao tdao) {
    this.disableJobAndPlan(selectedData(this.getView()), scheduleDao, tdao);
  }

  /**
   * 终止
   */
  private void disableJobAndPlan(DynamicObject[] bills, ScheduleDao scheduleDao, TaskDao tdao) {
    if (ForecastCalUtil.isEmpty(bills)) {
      return;
    }

    List<Map<String, String>> operations = new ArrayList(10);
    for (DynamicObject o : bills) {
      Map<String, String> tip = this.disableSingleJob(o, scheduleDao, tdao);
      if (tip != null) {
        operations.add(tip);
      }
    }
    ForecastCalUtil.showStopTip(this.getView(), operations, bills);
  }

  /**
   * Returns null when the bill is stopped or is null, and otherwise returns a one-entry map from
   * bill number to reason. The lock is taken before any check, so every refusal after that point
   * releases it before returning.
   */
  private Map<String, String> disableSingleJob(DynamicObject bill, ScheduleDao sdao, TaskDao tdao) {
    if (bill == null) {
      return null;
    }

    String billstatus = bill.getString("status");
    String calcstatus = bill.getString("calstatus");
    String number = bill.getString("number");

    Map<String, String> tip = new HashMap(1);

    String pkValue = bill.getPkValue().toString();
    boolean createLock = ForecastCalUtil.createLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
    if (!createLock) {
      tip.put(number, ResManager.loadKDString("其他用户正在编辑此单据。", "ForecastCalListPlugin_1", "mmc-mds-formplugin", new Object[0]));
      return tip;
    }

    if (!ForecastCalUtil.Billstatus.PLAN.getCode().equals(billstatus)) {
      tip.put(number, ResManager.loadKDString("非计划状态不能进行终止操作。", "ForecastCalListPlugin_2", "mmc-mds-formplugin", new Object[0]));
      ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
      return tip;
    }

    if (ForecastCalUtil.CalcStatus.STOP.getCode().equals(calcstatus)) {
      tip.put(number, ResManager.loadKDString("计算状态为终止时不能进行终止操作。", "ForecastCalListPlugin_3", "mmc-mds-formplugin", new Object[0]));
      ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
      return tip;
    }

    if (ForecastCalUtil.CalcStatus.ERROR.getCode().equals(calcstatus)) {
      tip.put(number, ResManager.loadKDString("计算状态为错误时不能进行终止操作。", "ForecastCalListPlugin_4", "mmc-mds-formplugin", new Object[0]));
      ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
      return tip;
    }

    // Stopping sets calstatus to STOP and updates the bill while the termination lock is still
    // held.
    bill.set("calstatus", ForecastCalUtil.CalcStatus.STOP.getCode());
    SaveServiceHelper.update(bill);

    ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
    // The list refreshes after each bill that is stopped, so a selection of three stoppable bills
    // refreshes it three times.
    BillList list = this.getView().getControl("billlistap");
    list.refresh();
    return null;
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closed) {
    Map<String, Object> csettings = (Map) closed.getReturnData();
    BillList list = this.getView().getControl("billlistap");
    if (csettings == null || csettings.isEmpty()) {
      ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATESETTING, list.getSelectedRows()
          .get(0).getPrimaryKeyValue().toString());
    } else {
      Integer action = (Integer) csettings.get(OP);
      // RUNNING calls run with null, so runSgl treats the settings as already saved. CANCEL and
      // any other code skip the switch and only release the lock and refresh the view.
      switch (action) {
        case SAVE:
          this.save(csettings);
          break;
        case RUNNING:
          this.save(csettings);
          this.run(null);
          break;
      }

      ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATESETTING, list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
      this.getView().updateView();
    }
  }

  /**
   * Writes the same settings onto every selected bill and saves each bill separately. Exactly one
   * of daysofweek and daysofmon receives the expression built by createExp, and the other is
   * cleared to an empty string, so a bill never keeps both.
   */
  private void save(Map<String, Object> csetting) {
    DynamicObject[] selectedData = selectedData(this.getView());
    for (DynamicObject o : selectedData) {
      o.set(CO_RUNNINGTYPE, csetting.get(CO_RUNNINGTYPE));
      o.set(CO_PREDTIME, csetting.get(CO_PREDTIME));
      o.set(CO_LOSEDATE, csetting.get(CO_LOSEDATE));
      o.set(CO_REPEATTYPE, csetting.get(CO_REPEATTYPE));
      o.set(CO_REPEAT, csetting.get(CO_REPEAT));
      if (ForecastCalUtil.isWeek(csetting)) {
        o.set(CO_DAYSOFWEEK, ForecastCalUtil.createExp(CO_DAYSOFWEEK, csetting));
        o.set(CO_DAYSOFMON, "");
      } else {
        o.set(CO_DAYSOFMON, ForecastCalUtil.createExp(CO_DAYSOFMON, csetting));
        o.set(CO_DAYSOFWEEK, "");
      }

      SaveServiceHelper.save(new DynamicObject[]{o});
    }
  }

  /**
   * saved is true only when the map is null. With a non-null map, runSgl calls save first, and
   * save writes to every selected bill.
   */
  private void run(Map<String, Object> csettings) {
    DynamicObject[] selData = selectedData(getView());

    if (ForecastCalUtil.isEmpty(selData)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ForecastCalListPlugin_5", "mmc-mds-formplugin", new Object[0]));
      return;
    }

    boolean saved = false;
    if (csettings == null) {
      saved = true;
    }

    Map<String, String> errors = new HashMap();

    for (DynamicObject t : selData) {
      String msg = this.runSgl(saved, t, csettings);
      // An empty message means success. Errors are keyed by bill number, so two failing bills with
      // the same number leave only the last message.
      if (!"".equals(msg)) {
        errors.put(t.getString(CO_NUMBER), msg);
      }
    }

    ForecastCalUtil.showCalcErr(this.getView(), errors, selData.length);
  }

  /**
   * Order per bill: take the lock, save if needed, require a running type, check expiry, remove
   * any old plan, create the job and plan, confirm the plan exists, set statuses, dispatch or
   * enable, update, release. Each failure path releases the lock and returns a message. Success
   * returns an empty string.
   */
  private String runSgl(boolean saved, DynamicObject task, Map<String, Object> csettings) {
    boolean createLock =
        ForecastCalUtil.createLock(MDS_FORECASTCAL, OPCALCULATING, task.getPkValue().toString());

    if (!createLock) {
      return ResManager.loadKDString("其他用户正在编辑此单据。", "ForecastCalListPlugin_1", "mmc-mds-formplugin", new Object[0]);
    } else {
      if (!saved) {
        this.save(csettings);
      }

      String runningType = task.getString(CO_RUNNINGTYPE);
      if (runningType != null && !"".equals(runningType)) {
        // The reference time is one day before now; for example, a run at 10:00 on the 5th
        // compares 10:00 on the 4th with losedate through DateUtil.comp. A null losedate never
        // counts as expired.
        Date losedate = task.getDate(CO_LOSEDATE);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        if (losedate != null && DateUtil.comp(c.getTime(), losedate)) {
          ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATING, task
              .getPkValue().toString());
          return ResManager.loadKDString("计算请求任务执行失败，任务已失效。", "ForecastCalListPlugin_7", "mmc-mds-formplugin", new Object[0]);
        } else {
          JobDispatcherProxy jdp = new JobDispatcherProxy();
          ScheduleManager scheduleManager =
              ServiceFactory.getService(ScheduleManager.class);
          ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
          TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

          String planId = task.getString(CO_PLANID);

          // An existing plan is removed first: its tasks are deleted, the schedule is disabled and
          // the plan is deleted, so a rerun replaces the bill's plan instead of adding another
          // one.
          if (!planId.isEmpty()) {
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
            jdp.deletePlan(planId);
          }

          JobInfo jobInfo = ForecastCalUtil.initJobInfo(task, 0, CO_NUMBER);
          String jobId = jdp.createJob(jobInfo);
          // The job id is only set in memory here and is persisted by the update at the end. If
          // plan creation fails, the bill is not updated and the stored jobid stays unchanged.
          task.set(CO_JOBID, jobId);
          PlanInfo planInfo = ForecastCalUtil.initPlanInfo(jobId, task);

          planId = jdp.createPlan(planInfo);

          // Plan creation is confirmed by looking the id up through the schedule DAO. A second
          // createPlan is tried once, and a second miss returns the failure message.
          boolean isSuccess = sdao.existed(planId);
          // 计划未创建成功时重试一次，仍失败则提示
          if (!isSuccess) {
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
          }
          if (!isSuccess) {
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATING, task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，调度计划创建失败。", "ForecastCalListPlugin_8", "mmc-mds-formplugin", new Object[0]);
          }

          task.set(CO_PLANID, planId);

          // The bill moves to plan status. calstatus becomes RUNNING for immediate runs and WAIT
          // for scheduled ones.
          task.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
          if (!RTIMD.equals(runningType)) {
            task.set("calstatus", ForecastCalUtil.CalcStatus.WAIT.getCode());
          } else {
            task.set("calstatus", ForecastCalUtil.CalcStatus.RUNNING.getCode());
          }

          // An immediate run dispatches the job directly. Any other running type enables both the
          // plan and the job through ScheduleManager.
          if (RTIMD.equals(runningType)) {
            JobClient.dispatch(jobInfo);
          } else {
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
          }

          SaveServiceHelper.update(new DynamicObject[]{task});
          ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATING, task.getPkValue().toString());
          return "";
        }
      } else {
        // An empty or null running type means no calculation settings were ever saved for this
        // bill.
        ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATING, task.getPkValue().toString());
        return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。", "ForecastCalListPlugin_6", "mmc-mds-formplugin", new Object[0]);
      }
    }
  }

  /**
   * Loads each selected row one at a time by primary key, using the list's own entity type, so
   * each row costs one query. An empty selection gives an empty array rather than null.
   */
  public static DynamicObject[] selectedData(IFormView view) {
    BillList list = view.getControl("billlistap");
    ListSelectedRowCollection rows = list.getSelectedRows();
    String entityName = list.getEntityType().getName();
    if (!rows.isEmpty()) {
      DynamicObject[] bills = new DynamicObject[rows.size()];

      for (int i = 0; i < rows.size(); ++i) {
        Object pk = rows.get(i).getPrimaryKeyValue();
        bills[i] = BusinessDataServiceHelper.loadSingle(pk, entityName);
      }

      return bills;
    } else {
      return new DynamicObject[0];
    }
  }
}
