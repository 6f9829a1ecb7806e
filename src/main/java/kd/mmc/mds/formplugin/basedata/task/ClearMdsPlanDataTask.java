/*
 * Clears the plan data of the versions listed under the "fcvrnnum" parameter and records each run
 * in an mds_clearsetlog object. execute builds the log first. Then, inside a new transaction, it
 * batch-deletes entry rows of the matching mds_mdsplandata and mds_data records and reports
 * requested ids that had no data. getVrdsNumbers turns ids into a readable message, and
 * writeException marks the log as failed. The finally block closes the transaction before it
 * stamps timing and saves the log.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.entity.ClearSetLogConst;

public class ClearMdsPlanDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ClearMdsPlanDataTask.class);

    /**
     * The parameter map must hold a list under "fcvrnnum", because the entry loop below iterates
     * it before the try block. synchronized makes runs on the same instance take turns.
     */
    @Override
    public synchronized void execute(RequestContext requestContext, Map<String, Object> map) {
        List<Object> fcvrnnumIds = (List<Object>) map.get("fcvrnnum");
        List<QFilter> qFilters = new ArrayList(1);
        qFilters.add(new QFilter("fcvrnnum", "in", fcvrnnumIds));
        // Only failure paths clear this flag. In finally, true becomes syncresult "A"; otherwise
        // writeException has already written "B".
        Boolean isSuccessed = Boolean.TRUE;
        // 保存日志
        ORM orm = ORM.create();
        DynamicObject clearSetLog = orm.newDynamicObject("mds_clearsetlog");
        clearSetLog.set("name",ResManager.loadKDString("清空设置", "ClearMdsPlanDataTask_0", "mmc-mds-formplugin", new Object[0]));
        clearSetLog.set("enable",1);
        clearSetLog.set("status","C");
        Long beginTime=System.currentTimeMillis();
        clearSetLog.set("startdate",beginTime);
        clearSetLog.set("predtime",map.get("predtime"));
        clearSetLog.set("runningtype",map.get("runningtype"));
        clearSetLog.set("repeat",map.get("repeat"));
        // Each requested id gets one log entry, whether or not data is found for it.
        DynamicObjectCollection entryentitys = clearSetLog.getDynamicObjectCollection("entryentity");
        for(Object fcvrnnumId : fcvrnnumIds) {
            DynamicObject entry = entryentitys.addNew();
            entry.set("fcvrnnum",fcvrnnumId);
            entry.set("fcvrnnum_id",fcvrnnumId);
        }

        // The deletes run in their own transaction. markRollback in the catch undoes them, and
        // close in finally ends the transaction before the log is saved.
        TXHandle h = TX.requiresNew();
        try {

            // The version id of each row is collected below to find which requested ids had data.
            DynamicObjectCollection mdsPlanDatas = QueryServiceHelper.query("mds_mdsplandata", "id, fcvrnnum.id", qFilters.toArray(new QFilter[0]));
            if (mdsPlanDatas != null && !mdsPlanDatas.isEmpty()) {
                List<Object[]> delparamsList = new ArrayList<>(mdsPlanDatas.size());
                List<Object> fcvrnnumList = new ArrayList<>(mdsPlanDatas.size());
                for (DynamicObject mdsPlanData : mdsPlanDatas) {
                    Object[] params = {mdsPlanData.get("id")};
                    delparamsList.add(params);
                    fcvrnnumList.add(mdsPlanData.get("fcvrnnum.id"));
                }
                // Both entry tables are cleared by fid, the parent record id bound to the single
                // "?".
                String deleteMdsDataEntry = "delete from t_mds_fcdatatsentry where fid = ?";
                DB.executeBatch(ClearSetLogConst.pur, deleteMdsDataEntry, delparamsList);
                String deleteMdsDateEntry = "delete from t_mds_dateentry where fid = ?";
                DB.executeBatch(ClearSetLogConst.pur, deleteMdsDateEntry, delparamsList);

                // Detail entries of mds_data records with the same version ids are deleted too,
                // but only when plan data was found above.
                DynamicObject[] mdsOldPlanDatas = BusinessDataServiceHelper.load("mds_data", "id", qFilters.toArray(new QFilter[0]));
                List<Object[]> delOldPlanIdsList = new ArrayList<>(mdsOldPlanDatas.length);
                for (DynamicObject mdsOldPlanData : mdsOldPlanDatas) {
                    Object[] params = {mdsOldPlanData.getPkValue()};
                    delOldPlanIdsList.add(params);
                }
                String deleteMdsOldDataEntry = "delete from t_mds_fcdatadtlent where fid = ?";
                DB.executeBatch(ClearSetLogConst.pur, deleteMdsOldDataEntry, delOldPlanIdsList);

                // For example, if [1,2,3] is requested and rows exist only for 1 and 3, id 2 is
                // missing. Its version number is logged and the run is marked failed, although 1
                // and 3 were cleared. If version 2 no longer exists, nothing is logged.
                List<Object> missingIds = fcvrnnumIds.stream().filter(fcvrnnum -> !fcvrnnumList.contains(fcvrnnum)).collect(Collectors.toList());
                if (missingIds != null && !missingIds.isEmpty()) {
                    String message= getVrdsNumbers(missingIds);
                    if (!StringUtils.isEmpty(message)) {
                        writeException(clearSetLog, message);
                        isSuccessed = false;
                    }
                }
            } else {
                // When nothing matched, the message names the versions that still exist, or falls
                // back to a generic "no longer exists" text.
                String message=getVrdsNumbers(fcvrnnumIds);
                if(StringUtils.isEmpty(message))
                    message=ResManager.loadKDString("单据已经不存在。", "ClearMdsPlanDataTask_1", "mmc-mds-formplugin", new Object[0]);
                writeException(clearSetLog, message);
                isSuccessed=false;
            }

        } catch (Exception e) {

            // Any failure rolls back every delete and logs the stack trace.
            h.markRollback();
            writeException(clearSetLog,ExceptionUtils.getExceptionStackTraceMessage(e));
            isSuccessed=false;

        } finally {

            h.close();
            try {
                if (isSuccessed) {
                    clearSetLog.set("syncresult", "A");
                }
                // For example, a start of 1000 ms and an end of 3500 ms give 2.5 seconds.
                Long endtime = System.currentTimeMillis();
                float seconds = (endtime - beginTime) / 1000.0f;
                clearSetLog.set("summin", seconds);
                clearSetLog.set("enddate",endtime);
                clearSetLog.set("creator",RequestContext.get().getUserId());
                //保存清空计算日志
                SaveServiceHelper.saveOperate("mds_clearsetlog", new DynamicObject[]{clearSetLog}, OperateOption.create());
            }catch (Exception e){
                // A failure while saving the log only reaches the server log and is not rethrown.
                log.error("记录清空设置日志报错:"+e.getMessage());
            }
        }
    }

    /**
     * Joins the numbers of the matching mds_vrds rows with commas and adds a suffix. For example,
     * numbers V2 and V5 give "V2,V5" plus the suffix. It returns null for a null list, when no row
     * matches, or when the joined text is empty.
     */
    private  String getVrdsNumbers(List<Object> fcvrnnumIds) {
        if (fcvrnnumIds==null)
            return null;

        DynamicObjectCollection vrdsRows = QueryServiceHelper.query("mds_vrds", "number", new QFilter[]{new QFilter("id", "in", fcvrnnumIds)});
        if (vrdsRows == null || vrdsRows.isEmpty())
            return null;
        String numbers = vrdsRows.stream().map(vrds -> vrds.getString("number")).collect(Collectors.joining(","));
        if (!StringUtils.isEmpty(numbers))
            return numbers.concat(ResManager.loadKDString("：单据已经不存在。", "ClearMdsPlanDataTask_2", "mmc-mds-formplugin", new Object[0]));
        return null;
    }

    /**
     * Keeps at most the first 2000 characters, so a 2500-character trace keeps characters 0 to
     * 1999. It always writes "B", even when an empty message leaves errorinfo unset.
     */
    private void writeException( DynamicObject clearSetLog,String message ){

        log.error("清空调度:"+message);
        if(!StringUtils.isEmpty(message)){
            String errorMessage=message.length()<2000?message:message.substring(0,2000);
            clearSetLog.set("errorinfo", errorMessage);
        }
        clearSetLog.set("syncresult", "B");
    }
}
