/*
 * Runs the snapshot calculation for a set of versions and records the outcome in an
 * mds_fastphotolog object. execute turns the "billno" parameter into ids and groups version ids by
 * vertype into fpMap. It takes the ids as versions when fastphototype is "mds_vrds", and otherwise
 * looks up the versions of each dtype id. It then asks FastPhotoCalcTaskUtil whether data exists,
 * stops with a failed log if not, and otherwise calls calcFastPhoto. The finally block saves the
 * log on every path that enters the try, early returns included.
 */
package kd.mmc.mds.formplugin.basedata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mds.common.util.FastPhotoCalcTaskUtil;

/**
 * @description 快照计算调度任务
 */
public class FastPhotoSetTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(FastPhotoSetTask.class);
    private static final DBRoute pur = new DBRoute("scm");
    private static final  DateFormat df = new SimpleDateFormat("yyyyMMdd");;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");;

    @Override
    public synchronized void execute(RequestContext requestContext, Map<String, Object> map) {
        log.info("快照设置调度:start----------------");
        //类型
        String ftype=map.get("fastphototype").toString();
        //源单表头ID
        Object billnos = map.get("billno");
        Set<Long> pkid=new HashSet<>();
        Set<Long> vidandpid=new HashSet<>(1000);
        // billno arrives either as a JSONArray, which is re-serialized and parsed into Long
        // values, or as a Set of numeric strings. A null set leaves pkid empty.
        if (billnos instanceof JSONArray){
            String jsonStr = JSONObject.toJSONString(billnos);
            List<Long> idlist = JSONObject.parseArray(jsonStr,Long.class);
            for (Long id:idlist) {
                pkid.add(id);
            }
        }else {
            Set<String> pkids = (Set<String>) map.get("billno");
            if(pkids!=null){
                for (String id:
                        pkids ) {
                    pkid.add(Long.valueOf(id));
                }
            }
        }
        log.info("快照设置调度:param----------------"+pkid.toString());

        //按版本类型分类的版本ID
        Map<String,Set<String>> fpMap=new HashMap<>();

        // Cleared on the failure paths. In finally, true turns into syncresult "A".
        Boolean isSuccessed = Boolean.TRUE;
        // 保存日志
        ORM orm = ORM.create();
        DynamicObject fplog = orm.newDynamicObject("mds_fastphotolog");
        fplog.set("name",ResManager.loadKDString("快照设置", "FastPhotoSetTask_0", "mmc-mds-formplugin", new Object[0]));
        fplog.set("enable",1);
        fplog.set("status","C");
        fplog.set("createtime",new Date());
        Long beginTime=System.currentTimeMillis();
        fplog.set("startdate",beginTime);

        //所有的版本ID allverid
        Set<Long> allverid=new HashSet<>(10000);
        //版本类型
        String stype="0";

        //筛出一些版本未设置
        Set<Long> noverids=new HashSet<>(50);
        try {
            // Here pkid holds dtype ids. noverids keeps the ones without any version: pkid {10,20}
            // with versions only under 10 leaves {20}. Rows (101,"0"), (102,"0") and (201,"1")
            // give fpMap {"0":{101,102},"1":{201}}. An id of 0 stays out of fpMap but still enters
            // allverid.
            if(!"mds_vrds".equals(ftype)){
                QFilter filter = new QFilter("dtype", "in", pkid);
                noverids.addAll(pkid);
                DynamicObjectCollection query = QueryServiceHelper.query("mds_vrds", "id,number,vertype,dtype.id", new QFilter[]{filter});
                for (DynamicObject vrds : query) {
                    Object id = vrds.get("id");
                    allverid.add(vrds.getLong("id"));
                    if(noverids.contains(vrds.getLong("dtype.id"))){
                        noverids.remove(vrds.getLong("dtype.id"));
                    }
                    // stype ends as the vertype of the last row, and it later chooses the forecast
                    // ("0") or demand wording of messages.
                    stype=vrds.getString("vertype");
                    if(fpMap.containsKey(vrds.getString("vertype"))){
                        Set<String> verTypeSet = fpMap.get(vrds.getString("vertype"));
                        if(!verTypeSet.isEmpty() && id!=null&& !"0".equals(id.toString())){
                            verTypeSet.add(id.toString());
                            fpMap.put(vrds.getString("vertype"),verTypeSet);
                        }
                    }else{
                        Set<String> vtSet=new HashSet<>();
                        if(id!=null&& !"0".equals(id.toString())){
                            vtSet.add(id.toString());
                            fpMap.put(vrds.getString("vertype"),vtSet);
                        }
                    }
                }
            }else {
                // Here pkid holds version ids. The vertype of the single row from queryOne is
                // applied to every id. If no row matches, fpMap stays empty.
                QFilter filter = new QFilter("id", "in", pkid);
                DynamicObject vrds = QueryServiceHelper.queryOne("mds_vrds", "id,number,vertype", new QFilter[]{filter});
                Set<String> pkSet = new HashSet<>();
                if(pkid!=null && !pkid.isEmpty()){
                    for (Long id: pkid) {
                        pkSet.add(String.valueOf(id));
                        allverid.add(id);
                    }
                }
                if (vrds != null) {
                    fpMap.put(vrds.getString("vertype"),pkSet);
                    stype=vrds.getString("vertype");
                }
            }
            String coverflag = map.get("coverflag")==null?"0":map.get("coverflag").toString();
            StringBuilder emptyInfo=new StringBuilder();
            // This default message is replaced by one built from the mds_dmtp numbers of dtype ids
            // that have no version. For example, A and B give "[A]，[B]：" plus the text, in set
            // order.
            emptyInfo.append(ResManager.loadKDString("版本数据为空，请重新设置。", "FastPhotoSetTask_1", "mmc-mds-formplugin", new Object[0]));
            boolean dmtpFlag=false;
            if(!noverids.isEmpty()){
                QFilter filter = new QFilter("id", "in", noverids);
                DynamicObjectCollection querydmtp = QueryServiceHelper.query("mds_dmtp", "number", new QFilter[]{filter});
                Set<String> dmtpnumber=new HashSet<>(10);
                for (DynamicObject dmtpobj:querydmtp) {
                    dmtpnumber.add(dmtpobj.getString("number"));
                }
                if (!dmtpnumber.isEmpty()) {
                    emptyInfo = new StringBuilder();
                    emptyInfo.append('[');
                    emptyInfo.append(String.join("]，[", dmtpnumber));
                    emptyInfo.append("]：");
                    emptyInfo.append(ResManager.loadKDString("需求类型版本数据为空，请重新设置。", "FastPhotoSetTask_2", "mmc-mds-formplugin", new Object[0]));
                    dmtpFlag=true;
                }
            }
            //判断是否是空的
            if(fpMap.isEmpty() || fpMap.size()<=0){
                //记录日志 不计算
                fplog.set("errorinfo", emptyInfo.toString());
                // With nothing to calculate, the run is logged as failed. The return still passes
                // through finally, which saves the log.
                fplog.set("syncresult", "B");
                isSuccessed = Boolean.FALSE;
                return ;
            }
            //判断版本的快照数据是否为空 预测快照全为空的话 就不往下走了
            if(!FastPhotoCalcTaskUtil.exitFastPhotoData(fpMap,"0")){
                // The wording of this message follows stype. The dmtp message is appended when
                // some dtype had no version.
                StringBuilder noDataInfo = new StringBuilder();
                if ("0".equals(stype)){
                    noDataInfo.append(ResManager.loadKDString("版本对应预测数据为空，请重新设置。", "FastPhotoSetTask_3", "mmc-mds-formplugin", new Object[0]));
                }else{
                    noDataInfo.append(ResManager.loadKDString("版本对应需求数据为空，请重新设置。", "FastPhotoSetTask_4", "mmc-mds-formplugin", new Object[0]));

                }
                if(dmtpFlag){
                    noDataInfo.append(emptyInfo);
                }
                fplog.set("errorinfo",noDataInfo.toString());
                fplog.set("syncresult", "B");
                isSuccessed = Boolean.FALSE;
                return ;
            }

            //循环判断是快照是否关联了需求数据
            Set<String> vrdsnumber = FastPhotoCalcTaskUtil.validVrds(allverid);
            // The version numbers from validVrds go into errorinfo as the set's text, such as
            // "[V1, V2]". The run neither returns nor clears isSuccessed here, so it still
            // calculates and can end as "A". Messages of 1000 characters or more get a fixed text
            // instead.
            if(vrdsnumber!=null && !vrdsnumber.isEmpty()){
                StringBuilder info =new StringBuilder();
                info.append(vrdsnumber);
                info.append(ResManager.loadKDString("：版本需求数据为空。", "FastPhotoSetTask_5", "mmc-mds-formplugin", new Object[0]));
                if("0".equals(stype)){
                    info =new StringBuilder();
                    info.append(vrdsnumber);
                    info.append(ResManager.loadKDString("：版本预测数据为空。", "FastPhotoSetTask_6", "mmc-mds-formplugin", new Object[0]));
                }
                if(dmtpFlag){
                    info.append(emptyInfo);
                }
                if(info.length()<1000){
                    fplog.set("errorinfo",info.toString());
                }else{
                    if("0".equals(stype)){
                        fplog.set("errorinfo",ResManager.loadKDString("版本对应的预测数据为空，请重新设置。", "FastPhotoSetTask_7", "mmc-mds-formplugin", new Object[0]));
                    }else{
                        fplog.set("errorinfo",ResManager.loadKDString("版本对应的需求数据为空，请重新设置。", "FastPhotoSetTask_8", "mmc-mds-formplugin", new Object[0]));
                    }
                }
            }
            //去进行计算
            log.info("快照设置调度:计算中----------------");
            // vidandpid feeds the log entries and stays empty when this call is not reached.
            vidandpid=FastPhotoCalcTaskUtil.calcFastPhoto(fpMap,coverflag);
            log.info("快照设置调度:end----------------");
        }catch (Exception e){
            log.info("快照调度:"+e.getMessage());
            // Wrapping the exception makes getMessage the cause's toString, class name included.
            // At most 1000 characters of it are kept.
            Exception ex  = new RuntimeException(e);
            String errorMessage=ex.getMessage().length()<1000?ex.getMessage():ex.getMessage().substring(0,1000);
            fplog.set("errorinfo",errorMessage);
            fplog.set("syncresult", "B");
            isSuccessed = Boolean.FALSE;
            //返回
            return;
        }finally {
            //保存日志
            if (isSuccessed) {
                fplog.set("syncresult", "A");
            }
            // The log entries are built from allverid and vidandpid. This block has no try of its
            // own, so an exception while saving leaves execute.
            fplog=FastPhotoCalcTaskUtil.createPhotoLogEntry(fplog,allverid,vidandpid);
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - beginTime) / 1000.0f;
            fplog.set("summin", seconds);
            fplog.set("enddate",endtime);
            fplog.set("creator", UserServiceHelper.getCurrentUserId());
            SaveServiceHelper.saveOperate("mds_fastphotolog", new DynamicObject[]{fplog}, OperateOption.create());
        }
    }
}
