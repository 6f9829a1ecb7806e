/*
 * Collects up to 999 ids from the "billno" parameter, groups them into batches and passes the
 * batches and the cover flag to FastPhotoCalcTaskUtil for snapshot computation. The run is
 * recorded in a single mds_fastphotolog object. That object is created before the work starts and
 * is filled in by createPhotoLogEntry on success or with error text on failure. It is then timed
 * and saved in the finally block, so a failed run still saves a log row with result B.
 */
package kd.mmc.mds.formplugin.basedata.task;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mds.common.util.FastPhotoCalcTaskUtil;

public class FastPhotoTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(FastPhotoTask.class);

    /**
     * The method is synchronized on the task instance, so overlapping calls on one instance run
     * one after another.
     */
    @Override
    public synchronized void execute(RequestContext context, Map<String, Object> params) {
        // Only a JSONArray or another Collection is read, and any other value, including null,
        // leaves pkid empty. Each element is turned into a string by concatenation, and the set
        // drops duplicate ids.
        Object billnos = params.get("billno");
        Set<String> pkid = new HashSet<>();
        if (billnos instanceof JSONArray) {
            pkid = ((JSONArray) billnos).stream().map(o -> o + "").collect(Collectors.toSet());
        } else if (billnos instanceof Collection) {
            pkid = ((Collection<?>) billnos).stream().map(o -> o + "").collect(Collectors.toSet());
        }
        log.info("快照调度:start----------------" + pkid.toString());
        //覆盖标记：1覆盖、0不覆盖
        String coverflag = params.get("coverflag") == null ? "0" : params.get("coverflag").toString();
        // 快照maps
        Map<String, List<String>> addHeadMap = new HashMap<>();
        // 批量处理完行数
        int rowCount = 0;
        // 批量处理行数
        int batchSize = 500;
        // 内循环id
        List<String> fpIdList = new ArrayList<>();
        // 成功标志
        Boolean isSuccessed = Boolean.TRUE;

        // 快照日志
        ORM orm = ORM.create();
        DynamicObject fplog = orm.newDynamicObject("mds_fastphotolog");
        fplog.set("name", ResManager.loadKDString("快照", "FastPhotoTask_0", "mmc-mds-formplugin",
                new Object[0]));
        fplog.set("enable", 1);
        fplog.set("status", "C");
        fplog.set("createtime", new Date());

        // startdate and enddate hold epoch milliseconds, and summin holds their difference in
        // seconds; for example, 2500 ms gives 2.5.
        Long beginTime = System.currentTimeMillis();
        fplog.set("startdate", beginTime);
        try {
            // 循环所有版本数据，计算快照值
            for (String rowid : pkid) {
                // With 1200 ids, the 500th id stores ids 1–499 under key "499" and starts a new
                // list that holds only itself. The first batch therefore has 499 ids, and later
                // batches have up to 500.
                rowCount++;

                // 进行行数累计，若累计到指定行数（batchsize）时，分批存入map
                if (rowCount % batchSize == 0) {
                    // 添加事务快照进入map
                    addHeadMap.put((rowCount - 1) + "", fpIdList);
                    fpIdList = new ArrayList<>();
                    fpIdList.add(rowid);
                    continue;
                }
                fpIdList.add(rowid);

                // The cap is checked after the add, so the 999th id is kept and then the loop
                // stops. With 1200 ids, the second list holds ids 500–999.
                if (rowCount >= 999) {
                    log.info("sycnFastPhoto---------快照版本数据超过999，只计算前999个版本数据。");
                    break;
                }
            }
            // 将最后的批量处理
            if (fpIdList.size() > 0) {
                // The remainder is stored under the final rowCount. Map keys are row counts
                // written as strings, not ids.
                addHeadMap.put(rowCount + "", fpIdList);
            }

            // 进行批量快照计算
            log.info("快照调度:计算中----------------");
            Set<Long> vidandpid = FastPhotoCalcTaskUtil.insertFastPhotoInfo(addHeadMap, coverflag);

            // Versions are read only for ids that were placed in a batch, so ids cut off by the
            // 999 cap are left out.
            Set<Long> rowVeridlst = getRowVeridlst(addHeadMap.values().stream().flatMap(List::stream).collect(Collectors.toList()));
            fplog = FastPhotoCalcTaskUtil.createPhotoLogEntry(fplog, rowVeridlst, vidandpid);
            log.info("快照调度:end----------------");
        } catch (Exception e1) {
            log.info("快照调度:" + e1.getMessage());
            // Wrapping makes the message the cause's toString (class name plus message), which is
            // not null here. It is then cut to at most 1000 characters for errorinfo.
            Exception ex = new RuntimeException(e1);
            String errorMessage = ex.getMessage().length() < 1000 ? ex.getMessage()
                    : ex.getMessage().substring(0, 1000);
            fplog.set("errorinfo", errorMessage);
            fplog.set("syncresult", "B");
            isSuccessed = Boolean.FALSE;
        } finally {
            // 更新操作日志表
            if (isSuccessed) {// 计算正常
                // isSuccessed is still TRUE only when the try block completed, so a B result set
                // in the catch is kept.
                fplog.set("syncresult", "A");
            }
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - beginTime) / 1000F;
            fplog.set("summin", seconds);
            fplog.set("enddate", endtime);

            fplog.set("creator", UserServiceHelper.getCurrentUserId());

            // 保存日志表
            SaveServiceHelper.saveOperate("mds_fastphotolog", new DynamicObject[]{fplog},
                    OperateOption.create());
        }
    }

    /**
     * 读出"待计算统计"里的快照基础数据，并返回
     */
    private Set<Long> getRowVeridlst(List<String> fpIdList) {
        // No ids returns an empty set, so no "in ()" clause is ever built.
        if (fpIdList.isEmpty()) {
            return new HashSet<>();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ffcvrnnum  from t_mds_fcdatats ");
        sb.append(" where fid in (");
        Object[] sqlParams = new Object[fpIdList.size()];
        // One placeholder is added per id; for example, three ids give "in (?,?,?)". Each id is
        // trimmed and parsed as a Long, so a non-numeric id throws NumberFormatException, which
        // execute records as a failed run.
        for (int i = 0; i < fpIdList.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
            sqlParams[i] = Long.valueOf(fpIdList.get(i).trim());
        }
        sb.append(")");
        // The query runs on the scm route. The set keeps distinct ffcvrnnum values, and a SQL NULL
        // reads as 0 through getLong.
        Set<Long> ids = DB.query(DBRoute.of("scm"), sb.toString(), sqlParams, rs -> {
            Set<Long> ret = new HashSet<>(10000);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
        return ids;
    }

}
