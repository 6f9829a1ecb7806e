/*
 * Reads the effective order-pool get setting and either fetches orders now or replaces its
 * schedule. getOrders is the shared core: it resolves the setting's data source, turns its stored
 * filter into a query, collects the matching source bill ids and hands them to OrderPoolDataOp,
 * returning a message only for configuration problems. runImediatly shows that outcome in a form
 * view, OrderPoolGetTask runs it from the scheduler, and runSgl deletes and recreates the
 * scheduler job and plan that point at OrderPoolGetTask.
 */
package kd.mmc.mds.common.orderpool.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.orderpool.task.OrderPoolDataOp;
import kd.mmc.mds.common.orderpool.task.OrderPoolGetTask;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;

/**
 * 订单池获取设置（mds_orderpoolsetdata，生效的设置status为C）：立即获取与定时获取订单
 */
public class OrderPoolGetSettingUtils {
    private static final String PROJECT = "mmc-mds-common";

    /**
     * Comma-separated field list of the setting entity; it includes every setting field that
     * runSgl reads or writes.
     */
    public static String getSelectProperties() {
        return "id,status,runningtype,predtime,losedate,repeattype,repeat,dataconf,daysofweek,daysofmon,jobid,planid";
    }

    /**
     * 按已保存的获取设置立即获取订单，结果提示在界面上
     */
    public static void runImediatly(IFormView view) {
        Set<Long> successIds = new HashSet<>();
        Map<Long, String> errors = new HashMap<>();
        String error = getOrders(successIds, errors);
        if (error != null) {
            view.showErrorNotification(error);
            return;
        }
        // For 3 bills with new data and 1 failure the summary reads 新增3张，失败1张; both counts are per
        // source bill.
        String summary = String.format(ResManager.loadKDString("获取订单完成：新增%1$s张，失败%2$s张。", "OrderPoolGetSettingUtils_4", PROJECT),
                successIds.size(), errors.size());
        if (errors.isEmpty()) {
            view.showSuccessNotification(summary);
            return;
        }
        // When some bills failed, the summary comes with a detail text holding one error line per
        // failed bill, each ended by CRLF.
        StringBuilder detail = new StringBuilder();
        errors.values().forEach(e -> detail.append(e).append("\r\n"));
        view.showMessage(summary, detail.toString(), MessageTypes.Default);
    }

    /**
     * 取数据源过滤出的源单写入订单池；无设置、数据源禁用或无字段映射时返回提示，否则返回null
     */
    public static String getOrders(Set<Long> successIds, Map<Long, String> errors) {
        DynamicObject[] sets = BusinessDataServiceHelper.load("mds_orderpoolsetdata", "id,dataconf", new QFilter[] {new QFilter("status", "=", "C")});
        // Only the first effective setting is used; with none, the data source counts as unset.
        DynamicObject conf = sets.length == 0 ? null : sets[0].getDynamicObject("dataconf");
        if (conf == null) {
            return ResManager.loadKDString("未设置数据源，请先在[获取设置]中设置。", "OrderPoolGetSettingUtils_0", PROJECT);
        }
        if (!conf.getBoolean("enable")) {
            return ResManager.loadKDString("数据源已禁用，请先启用[获取设置]中数据源。", "OrderPoolGetSettingUtils_3", PROJECT);
        }
        String entity = conf.getString("billfieldtransfer.srcbill.id");
        if (StringUtils.isBlank(entity)) {
            return ResManager.loadKDString("数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。", "OrderPoolGetSettingUtils_1", PROJECT);
        }
        QFilter filter = null;
        String tag = conf.getString("filter_tag");
        if (StringUtils.isNotBlank(tag)) {
            // The filter is stored as the JSON of a FilterCondition and is rebuilt against the
            // source entity's metadata; with no tag, every bill of the entity is selected.
            FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entity), SerializationUtils.fromJsonString(tag, FilterCondition.class));
            builder.buildFilter(false);
            filter = builder.getQFilter();
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray())) {
            ids.add(bill.getLong("id"));
        }
        // The data source's primary key is cast to Long, the type OrderPoolDataOp.start takes.
        new OrderPoolDataOp().start((Long) conf.getPkValue(), ids, successIds, errors);
        return null;
    }

    /**
     * 为已保存的获取设置重建调度：删除原作业与计划；runningtype为"0"时立即获取一次，否则按定时创建并启用计划。
     * 成功返回null，否则返回错误信息
     */
    public static String runSgl(DynamicObject setting) {
        try {
            JobDispatcherProxy proxy = new JobDispatcherProxy();
            // The old plan and job are deleted first, so saving a setting again replaces its
            // schedule rather than adding a second one.
            if (StringUtils.isNotBlank(setting.getString("planid"))) {
                proxy.deletePlan(setting.getString("planid"));
            }
            if (StringUtils.isNotBlank(setting.getString("jobid"))) {
                proxy.deleteJob(setting.getString("jobid"));
            }
            String task = OrderPoolGetTask.class.getName();
            String number = SetOffCommonUtil.getDateString();
            String name = ResManager.loadKDString("订单池获取订单", "OrderPoolGetSettingUtils_5", PROJECT);
            // Any runningtype other than "1" dispatches a single job now and clears both ids,
            // since there is no plan to keep.
            if (!"1".equals(setting.getString("runningtype"))) {
                JobClient.dispatch(MDSCreatePlanTask.jobInfo(task, "orderpooljob-" + number, name, new HashMap<>()));
                setting.set("jobid", "");
                setting.set("planid", "");
            } else {
                // repeattype "0" reads the week days and any other value the month days; a blank
                // value gives an empty list, and "1,15" gives the list 1, 15.
                String days = setting.getString("0".equals(setting.getString("repeattype")) ? "daysofweek" : "daysofmon");
                String cron = MDSCreatePlanTask.buildCron(setting.getInt("predtime"), setting.getBoolean("repeat"), setting.getString("repeattype"),
                        StringUtils.isBlank(days) ? new ArrayList<>() : Arrays.asList(days.split(",")));
                String jobId = MDSCreatePlanTask.createJob(task, "orderpooljob-" + number, name, new HashMap<>());
                // The plan ends at losedate and is enabled right away; the job and plan ids are
                // stored so the next call can delete them.
                String planId = MDSCreatePlanTask.createPlan(jobId, "orderpoolplan-" + number, name, cron, setting.getDate("losedate"));
                ServiceFactory.getService(ScheduleManager.class).enableSchedule(planId);
                setting.set("jobid", jobId);
                setting.set("planid", planId);
            }
            SaveServiceHelper.save(new DynamicObject[] {setting});
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
