/*
 * Computes forecast quantities for one slice of materials and writes them as detail rows of a
 * target forecast bill; as a Callable it can be submitted to an executor. call opens a new
 * transaction and runs calculateData. calculateData reads the target bill's existing rows, sums
 * the scaled source bill quantities per material@@@org key and date, looks up base units, and
 * builds insert and update parameter arrays. writeSourceToPre then runs these arrays as batches on
 * the pur route. The "@@@" key built in both readers is parsed back by getMapOrg and
 * getMapMaterialId, so all four places must agree on its format.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * 
 * <p>预测计算服务相关接口
 */
public class ForecastCalRunTask implements Callable<String>, Serializable {


    private static final long serialVersionUID = 1180391652745484852L;

    private static Log log = LogFactory.getLog(ForecastCalRunTask.class);

    /**
     * Both the source bills and the target detail table are read and written through this route.
     */
    private static DBRoute pur = new DBRoute("pur"); //需求预测库

    // 子数据
    private List<String> subList = null;
    // 计算参数
    private Map<String, Object> params = null;
    // 方案数据
    private DynamicObject dynamicObject = null;

    /**
     * This constructor leaves all three fields null, so call only logs, because calculateData
     * returns at once.
     */
    public ForecastCalRunTask() {
    }

    /**
     * @param sList 子数据
     * @param params 计算参数
     * @param dynamicObject 方案数据
     */
    public ForecastCalRunTask(List<String> sList, Map<String, Object> params,
            DynamicObject dynamicObject) {
        // The list and the map are kept by reference. params must carry "preData", "pkList" and
        // "relations".
        this.subList = sList;
        this.params = params;
        this.dynamicObject = dynamicObject;
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public String call() throws Exception {
        log.info("ForecastCalRunTask:多线程.-------start：" + System.currentTimeMillis());
        // Each worker runs in its own requires-new transaction. Exceptions are logged and rethrown
        // so they reach whoever collects the result, and the return value is always null.
        try (TXHandle h = TX.requiresNew("call")) {
            calculateData(this.dynamicObject, this.params, this.subList);
        } catch (Exception e) {
            log.error("ForecastCalRunTask:多线程写入数据异常：" + e.getMessage());
            throw e;
        }
        log.info("ForecastCalRunTask:多线程.-------end：" + System.currentTimeMillis());
        return null;
    }

    private void calculateData(DynamicObject dynamicObject, Map<String, Object> params,
            List<String> materialList) {
        // Any null input ends the work with nothing written.
        if (dynamicObject == null || params == null || materialList == null) {
            return;
        }
        // Material ids are joined into a comma list, for example ["11","12"] becomes "11,12", and
        // every query below splits this list back into Long parameters.
        String materials = materialList.stream().collect(Collectors.joining(","));
        // 生成时写入目标单据数据
        DynamicObject preData = (DynamicObject) params.get("preData");

        // 目标版本
        DynamicObject predversion = (DynamicObject) dynamicObject.get("predversion");
        // 获取目标单据相关物料的，日期信息(注：这里关联物料进行数据筛选，以提升性能)
        Map<String, Map<Date, List<Map<String, String>>>> preMap =
                getPreMaterialData(preData, materials);

        // pkList 历史|基线|需求|空缺补充 单据PK集合,relations 与预测版本的关系
        // 获取方案执行参数信息
        List<String> pkList = (List<String>) params.get("pkList");
        // relations maps a source version id (ffcvrnnum) to the share used as percent in
        // getSourceMaterialData.
        Map<Long, BigDecimal> relations = (Map<Long, BigDecimal>) params.get("relations");
        // 历史|基线|需求|空缺补充 单据明细数据，日期为key，数量为value
        // 获取来源单据相关物料的，日期信息(注：这里关联物料进行数据筛选，以提升性能)
        Map<String, Map<Date, BigDecimal>> sourceMap =
                getSourceMaterialData(dynamicObject, preData, pkList, relations, materials);
        // sourceMap is null when preData is missing, pkList is empty or no materials are given,
        // and then nothing is written. Those same conditions are the only ones that make preMap
        // null, so preMap is never null in the loop below.
        if (sourceMap == null) {
            return;
        }

        // 获取相应物料的计量单位
        Map<String, String> materialUnitMap = getMaterialUnitData(materials);

        // 修改状态，新增的子分录
        List<Object[]> addParamsList = new ArrayList<>(256);
        // 修改状态，修改的子分录
        List<Object[]> updateParamsList = new ArrayList<>(256);

        // 0不合并，1按销售组织,2按生产组织，3按供货组织
        String changeway = dynamicObject.getString("changeway");

        // 预测版本（业务方案基础数据）
        String sourcecode =
                ((DynamicObject) dynamicObject.get("forecast")).getString("number");
        // 目标版本周期类型
        String cycletype = predversion == null ? null : predversion.getString("cytype");

        // Entry ids are reserved in one call. idindex takes the next id for every date node,
        // including nodes that become updates, where the reserved id is left unused. plangrp stays
        // 0 for every row.
        long[] ids = ORM.create().genLongIds("mds_data", 40000);
        // 计划员分组
        Long plangrp = 0L;
        int idindex = 0;
        // 根据历史需求,及预测制定维度，拆分物料、周期、日期，获取预测需求数量
        for (Map.Entry<String, Map<Date, BigDecimal>> mts : sourceMap.entrySet()) {
            // 日期、计划数量
            Map<Date, BigDecimal> map = mts.getValue();
            String mapkey = mts.getKey();
            // 物料id
            String materialId = getMapMaterialId(mapkey);
            for (Map.Entry<Date, BigDecimal> node : map.entrySet()) {
                // Only changeway "1" takes the merge path; any other value, including null,
                // inserts every node as a new row. On the merge path, getMapOrg yields "0" for a
                // key without an org, so Long.valueOf never sees an empty string.
                if ("1".equals(changeway)) {
                    Map<Date, List<Map<String, String>>> preMapRow = preMap.get(mapkey);
                    // 生产组织
                    Long org = Long.valueOf(getMapOrg(mapkey));
                    // 将目标版本中已存在数据信息，放置于修改map中
                    getEntryByConsAndOrg(materialUnitMap, materialId, node, sourcecode, org,
                            addParamsList, updateParamsList, preMapRow, cycletype, preData.getPkValue(), ids[idindex],
                            plangrp);
                    idindex++;
                    continue;
                }
                // 如不需要合并，直接新增，生产组织取来源的生产组织
                Object[] param = new Object[] {preData.getPkValue(), ids[idindex], 0,
                        Long.valueOf(materialId), // 物料
                        cycletype, // 周期类型
                        node.getKey(), // 日期节点
                        node.getValue(), // 预测数量
                        Long.valueOf(getMapOrg(mapkey)), // 生产组织
                        Long.valueOf(materialUnitMap.get(materialId)), // fbaseunitid
                        plangrp, sourcecode // 数量来源
                };
                addParamsList.add(param);
                idindex++;
            }
        }
        // All rows of this slice are written in one call after both loops finish.
        writeSourceToPre(preData.getPkValue(), addParamsList, updateParamsList);
    }

    /**
     * @param pkid 目标单据pk值
     * @param addParamsList 新增的明细数据
     * @param updateParamsList 修改的明细数据
     */
    private void writeSourceToPre(Object pkid, List<Object[]> addParamsList,
            List<Object[]> updateParamsList) {
        // Inserts run before updates inside one new transaction. A failure in either step is
        // logged and rethrown as KDBizException carrying the original message.
        try (TXHandle h = TX.requiresNew("writeSourceToDest")) {
            if (addParamsList.size() > 0) {
                String addsql =
                        "insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fcycletyped,fdatenode,ffcqty,fprodorg,fbaseunitid,fplangp,fqtysrc) values(?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(pur, addsql, addParamsList);
                log.info("ForecastCalRunTask:多线程新增数据" + addParamsList.size() + "条，时间：" + System.currentTimeMillis());
            }
            if (updateParamsList.size() > 0) {
                // The update order is quantity, cycle type, org, base unit, plan group, source and
                // then entry id, matching the arrays built in getEntryByConsAndOrg.
                String updatesql = "update t_mds_fcdatadtlent set ffcqty=?, fcycletyped=?,fprodorg=?,fbaseunitid=?,fplangp=?,fqtysrc=? where fentryid = ? ";
                DB.executeBatch(pur, updatesql, updateParamsList);
                log.info("ForecastCalRunTask:多线程更新数据" + updateParamsList.size() + "条，时间：" + System.currentTimeMillis());
            }
        } catch (Exception e) {
            log.error("插入数据异常-writeSourceToPre：" + e.getMessage());
            throw new KDBizException(e,
                    new ErrorCode("ForecastCalRunTaskError",
                            ResManager.loadKDString("writeSourceToPre()运行异常。",
                                    "ForecastCalRunTask_0", "mmc-mds-formplugin", new Object[] {})),
                    new Object[] {e.getMessage()});
        }
    }

    /**
     * 将目标版本中已存在数据信息，放置于修改map中
     * 
     * @param materialUnitMap 物料计量单位
     * @param materialId 物料id
     * @param node 日期节点及预测数量
     * @param sourcecode 数量来源
     * @param org 生产组织
     * @param addParamsList 新增的明细数据
     * @param updateParamsList 修改的明细数据
     * @param preMapRow 目标单据中该物料、生产组织的数据
     */
    private void getEntryByConsAndOrg(Map<String, String> materialUnitMap, String materialId,
            Map.Entry<Date, BigDecimal> node, String sourcecode, Long org,
            List<Object[]> addParamsList, List<Object[]> updateParamsList,
            Map<Date, List<Map<String, String>>> preMapRow, String cycletype, Object pkid, long entryId, Object plangrp) {
        // Every material needs a unit row. For a material missing from t_bd_material, get returns
        // null here and Long.valueOf throws NumberFormatException.
        Long baseunit = Long.valueOf(materialUnitMap.get(materialId));
        // When the target has no rows for this key, a new row is inserted with the plan group
        // written as the literal 0.
        if (preMapRow == null || preMapRow.isEmpty()) {
            Object[] param =
                    new Object[] {pkid, entryId, 0, Long.valueOf(materialId), // 物料
                            cycletype, // 周期类型
                            node.getKey(), // 日期节点
                            node.getValue(), // 预测数量
                            org, baseunit, // fbaseunitid
                            0, sourcecode// 数量来源
                    };
            // 不存在相同周期,相同物料,相同日期数据，生成新的单据信息
            addParamsList.add(param);
            return;
        }
        // When the key exists but this date does not, a new row is inserted using the reserved
        // entryId.
        if (!preMapRow.containsKey(node.getKey())) {
            Object[] param = new Object[] {pkid, entryId, 0, Long.valueOf(materialId), // 物料
                    cycletype, // 周期类型
                    node.getKey(), // 日期节点
                    node.getValue(), // 预测数量
                    org, baseunit, // fbaseunitid
                    plangrp, sourcecode // 数量来源
            };
            // 不存在相同周期,相同物料,相同日期数据，生成新的单据信息
            addParamsList.add(param);
            return;
        }

        // Only the first existing row for the date is updated, to the source quantity plus its
        // stored quantity; for example, 30 plus a stored 20 gives 50. A missing stored quantity
        // counts as 0, and later rows with the same date stay unchanged.
        List<Map<String, String>> list = preMapRow.get(node.getKey());
        int index = 0;
        for (Map<String, String> lmap : list) {
            // 循环明细信息，将第一行信息，进行更新操作
            if (index == 0) {
                // 预测数量
                BigDecimal ffcqty =
                        lmap.get("ffcqty") == null ? BigDecimal.ZERO : new BigDecimal(lmap.get("ffcqty"));
                Object[] param = new Object[] {node.getValue().add(ffcqty),
                        cycletype, // 周期类型
                        org, // 生产组织
                        baseunit, // fbaseunitid
                        plangrp, sourcecode, // 数量来源
                        Long.valueOf(lmap.get("fentryid")) // 单据明细分录id
                };
                updateParamsList.add(param);
            }
            index++;
        }
        return;
    }

    /**
     * 获取相应物料的计量单位
     * 
     * @param materials 物料id，逗号分隔
     * @return 物料id与计量单位id的对应关系
     */
    private Map<String, String> getMaterialUnitData(String materials) {
        // Units are read from the base route and kept as strings keyed by the material id string,
        // the same form that getMapMaterialId returns.
        Map<String, String> map = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append("fid, fbaseunit ");
        sql.append("from t_bd_material ");
        sql.append("where fid in (");
        Object[] materialParams = toLongParams(materials);
        sql.append(placeholders(materialParams.length));
        sql.append(") ");

        DataSet queryData = null;
        try {
            queryData = DB.queryDataSet("queryunitData", DBRoute.base, sql.toString(), materialParams);
            for (Row row : queryData) {
                String fid = row.getString("fid");
                String baseunit = row.getString("fbaseunit");
                map.put(fid, baseunit);
            }
        } finally {
            // Closing in finally releases the DataSet even when iteration throws.
            if (queryData != null) {
                queryData.close();
            }
        }
        return map;
    }

    /**
     * @param dynamicObject 方案数据
     * @param preData 目标单据
     * @param pkList 历史|基线|需求 单据PK集合
     * @param relations 与预测版本的关系
     * @return 以物料、生产组织为key，日期与数量为value的数据
     */
    private Map<String, Map<Date, BigDecimal>> getSourceMaterialData(DynamicObject dynamicObject,
            DynamicObject preData, List<String> pkList, Map<Long, BigDecimal> relations, String materials) {
        // Any missing input returns null, which calculateData treats as nothing to write.
        if (dynamicObject == null || preData == null || pkList == null || pkList.isEmpty() || MDSUtils.isEmpty(materials)) {
            return null;
        }
        // 存放公式计算结果
        Map<String, Map<Date, BigDecimal>> map = new HashMap<>();
        // Blank pks are dropped before joining. The rest are split again into Long parameters, so
        // each remaining pk must be numeric.
        String pks = pkList.stream().filter(p -> !MDSUtils.isEmpty(p)).collect(Collectors.joining(","));
        String sqlField =
                "cdl.fid,cdl.fentryid,cdl.fseq,cdl.fmaterialid,cdl.fdatenode,cdl.ffcqty,cdl.fbaseunitid,cdl.fprodorg,cdl.fplangp,cdl.fwriteoffnum,cdl.fremark";
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(sqlField);
        sql.append(" ,cd.ffcvrnnum, cd.fbillno ");
        sql.append("from t_mds_fcdatadtlent cdl ");
        sql.append("join t_mds_fcdata cd ");
        sql.append("on cdl.fid = cd.fid ");
        Object[] pkParams = toLongParams(pks);
        Object[] materialParams = toLongParams(materials);
        // The pk parameters come first and the material parameters second, matching the order of
        // the two IN lists appended below.
        Object[] sqlParams = new Object[pkParams.length + materialParams.length];
        System.arraycopy(pkParams, 0, sqlParams, 0, pkParams.length);
        System.arraycopy(materialParams, 0, sqlParams, pkParams.length, materialParams.length);
        sql.append("where cdl.fid in ( ");
        sql.append(placeholders(pkParams.length)); // 历史|基线|需求  数据pk集合
        sql.append(") ");
        sql.append("and cdl.fmaterialid in ( ");
        sql.append(placeholders(materialParams.length));
        sql.append(") ");

        DataSet queryData = null;
        try {
            // 场景：历史|基线|需求
            String sourcetype = dynamicObject.getString("sourcetype");
            // 有效天数根据方案：日期有效天数
            Integer outlookperiod = dynamicObject.getInt("outlookperiod");
            // 取值周期倍数
            BigDecimal mod = dynamicObject.getBigDecimal("mod");
            // 有效日期根据 outlookperiod + 生成日期
            Date outlookDate = getDateByOutlookperiod(outlookperiod);
            // outlookDate is today plus outlookperiod days and serves as the bound passed to
            // DateUtil.comp for each row.
            queryData = DB.queryDataSet("querySourceMaterialData", pur, sql.toString(), sqlParams);
            for (Row row : queryData) {
                // 日期
                Date datenode = row.getDate("fdatenode");
                // 物料id
                String material = row.getString("fmaterialid");
                // 预测数量
                BigDecimal fcqty = row.getBigDecimal("ffcqty");
                // 生产组织
                String prodorg = row.getString("fprodorg");
                // The cycle type and week start come from the target bill's fcvrnnum, read for
                // each row. They choose the date bucket, while the cycle type that gets written
                // comes from predversion in calculateData.
                DynamicObject fcvrnnum = preData.getDynamicObject("fcvrnnum");
                String cytype = fcvrnnum.getString("cytype");

                // 不在有效范围内，直接跳过
                if (DateUtil.comp(datenode, outlookDate)) {
                    // Rows for which DateUtil.comp(datenode, outlookDate) is true add nothing.
                    continue;
                }
                // 预测版本周期起始日
                String dayofweek = fcvrnnum.getString("dayofweek");
                // 　场景为历史|基线|需求　换算公式: 预测数量 * 预测版本周期占比 * 取值周期倍数
                // 预测版本周期占比
                BigDecimal percent = BigDecimal.ONE;
                // percent is looked up only for source type "mds_corl" with a non-empty relations
                // map. A zero or null version id, or an id missing from the map, leaves it at 1.
                if (relations != null && !relations.isEmpty() && "mds_corl".equals(sourcetype)) {
                    Long ffcvrnnum = row.getLong("ffcvrnnum");
                    // 数值为0或者为空时，比例直接认为是１
                    if (ffcvrnnum != null && ffcvrnnum != 0) {
                        percent = relations.get(ffcvrnnum);
                    }
                }
                if (percent == null) {
                    percent = BigDecimal.ONE;
                }
                // Zero and negative quantities are clamped to 0, so they still create a bucket
                // with value 0 but never lower a sum.
                if (BigDecimal.ZERO.compareTo(fcqty) >= 0) {
                    fcqty = BigDecimal.ZERO;
                }
                // 预测数量 * 预测版本周期占比 * 取值周期倍数
                BigDecimal result = fcqty.multiply(percent).multiply(mod);
                Map<Date, BigDecimal> dns = null;
                
                // 根据物料id累加数量
                //由于现在增加了生产组织维度，所以将materialid、fprodorg作为唯一键
                StringBuilder sb=new StringBuilder();
                // The key is material@@@org, for example "1001@@@2002", or "1001@@@" when the org
                // is null.
                sb.append(material).append("@@@");
                if (prodorg!=null) {
                    sb.append(prodorg);
                }
                String prodAndMaterial=sb.toString();
                // The first row for a key creates its date map, and later rows add into it. For
                // cycle type "1" the date becomes the Monday of its week, shifted by dayofweek
                // through DateUtil, so several days of one week fall into one bucket. Other cycle
                // types keep the exact date.
                if (!map.containsKey(prodAndMaterial)) {
                    dns = new HashMap<>();
                    // 周类型
                    if ("1".equals(cytype)) {
                        // 得到当前日期对应的周一
                        Date monday = DateUtil.findTheWeekMonday(datenode);
                        monday = DateUtil.getMondayOffset(monday, dayofweek);
                        dns.put(monday, result);
                    } else {
                        dns.put(datenode, result);
                    }
                    map.put(prodAndMaterial, dns);
                } else {
                    dns = map.get(prodAndMaterial);
                    if ("1".equals(cytype)) {
                        // 得到当前日期对应的周一
                        Date monday = DateUtil.findTheWeekMonday(datenode);
                        monday = DateUtil.getMondayOffset(monday, dayofweek);

                        // For example, under the weekly type, rows of 10 and 5 in the same week
                        // end as one entry of 15.
                        BigDecimal existing =
                                dns.get(monday) == null ? BigDecimal.ZERO : dns.get(monday);
                        // 计算累加值
                        BigDecimal sum = result.add(existing);
                        dns.put(monday, sum);
                    } else {
                        BigDecimal existing =
                                dns.get(datenode) == null ? BigDecimal.ZERO : dns.get(datenode);
                        // 计算累加值
                        BigDecimal sum = result.add(existing);
                        dns.put(datenode, sum);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or calculation failure is wrapped in KDBizException, and the DataSet is
            // still closed in finally.
            log.error("获取物料预测数据异常-getSourceMaterialData:" + e.getMessage());
            throw new KDBizException(e,
                    new ErrorCode("ForecastCalRunTaskError",
                            ResManager.loadKDString("getSourceMaterialData()运行异常。",
                                    "ForecastCalRunTask_1", "mmc-mds-formplugin", new Object[] {})),
                    new Object[] {e.getMessage()});
        } finally {
            if (queryData != null) {
                queryData.close();
            }
        }
        return map;
    }

    private Date getDateByOutlookperiod(Integer outlookperiod) {
        // 当前日期 + 日期有效天数
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar adds the days leniently, so month ends roll over; for example, 30 January plus
        // 5 gives 4 February. The current time of day is kept, and a negative period moves the
        // date back.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + outlookperiod);
        return calendar.getTime();
    }

    /**
     * 生成时写入目标单据数据
     *
     * @param dynamicObject :预测单据
     * @param materials :配置过滤物料
     * @Return: java.util.Map<java.util.Date,java.util.List<java.util.Map<java.lang.String,java.lang.String>>>
     */
    private Map<String, Map<Date, List<Map<String, String>>>> getPreMaterialData(DynamicObject dynamicObject,
            String materials) {	
        // Returns null without a target bill or materials, and an empty map when the bill has no
        // matching rows.
        if (dynamicObject == null || MDSUtils.isEmpty(materials)) {
            return null;
        }
        Object fid = dynamicObject.getPkValue();
        Object[] materialParams = toLongParams(materials);
        // fid is the first parameter, for "fid= ?", followed by the material ids for the IN list.
        Object[] sqlParams = new Object[materialParams.length + 1];
        sqlParams[0] = fid;
        System.arraycopy(materialParams, 0, sqlParams, 1, materialParams.length);
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append("fid, fentryid, fmaterialid, fdatenode, ffcqty, fprodorg ");
        sql.append("from t_mds_fcdatadtlent where fid= ? ");
        sql.append(" and fmaterialid in ("); 
        sql.append(placeholders(materialParams.length));
        sql.append(") ");
        
        DataSet queryData = null;
        Map<String, Map<Date, List<Map<String, String>>>> map = new HashMap<>();
        // Fresh holders are created for each new key, date or row, so a structure is shared only
        // by rows with the same key and date.
        Map<Date, List<Map<String, String>>> rowMap = new HashMap<>();
        List<Map<String, String>> rowList = new ArrayList<>();
        Map<String, String> lMap = new HashMap<>();
        try {
            // Rows are grouped as key to date to a list of {fentryid, ffcqty}. Rows with the same
            // key and date stay separate entries in that list, in query order.
            queryData = DB.queryDataSet("PreMaterialData", pur, sql.toString(), sqlParams);

            // 将同样物料，同样日期节点，不同生产组织的信息单体存在
            for (Row row : queryData) {
                // 单据明细id
                String fentryid = row.getString("fentryid");
                // 预测数量
                String ffcqty = row.getString("ffcqty");
                // 日期节点
                Date datenode = row.getDate("fdatenode");
                // 物料id
                String material = row.getString("fmaterialid");
                //生产组织
                String prodorg = row.getString("fprodorg");
                
                //由于二维度合并显示，所以将materialid、fprodorg作为唯一键
                StringBuilder sb=new StringBuilder();
                sb.append(material);
                sb.append("@@@");
                if (prodorg!=null) {
                    sb.append(prodorg);
                }
                String prodAndMaterial=sb.toString();
                
                // 同等物料的值
                if (!map.containsKey(prodAndMaterial)) {
                    rowMap = new HashMap<>();
                    rowList = new ArrayList<>();
                    lMap = new HashMap<>();
                    lMap.put("fentryid", fentryid);
                    // The quantity stays a string here and is parsed into BigDecimal only in
                    // getEntryByConsAndOrg.
                    lMap.put("ffcqty", ffcqty);
                    rowList.add(lMap);
                    rowMap.put(datenode, rowList);
                    
                    map.put(prodAndMaterial, rowMap);
                } else {
                    rowMap = map.get(prodAndMaterial);
                    // 同等日期值
                    rowList = rowMap.get(datenode);
                    if (rowList != null) {
                        lMap = new HashMap<>();
                        lMap.put("fentryid", fentryid);
                        lMap.put("ffcqty", ffcqty);
                        rowList.add(lMap);
                    } else {
                        rowList = new ArrayList<>();
                        lMap = new HashMap<>();
                        lMap.put("fentryid", fentryid);
                        lMap.put("ffcqty", ffcqty);
                        rowList.add(lMap);

                        rowMap.put(datenode, rowList);
                    }
                }
            }
        } catch (Exception e) {
            log.error("获取目标数据-getPreMaterialData:" + e.getMessage());
            throw new KDBizException(e,
                    new ErrorCode("ForecastCalRunTaskError",
                            ResManager.loadKDString("getPreMaterialData()运行异常。",
                                    "ForecastCalRunTask_2", "mmc-mds-formplugin", new Object[] {})),
                    new Object[] {e.getMessage()});
        } finally {
            if (queryData != null) {
                queryData.close();
            }
        }
        return map;
    }
    
    
    /**
     * 数据map map key：prodAndMaterial,prodorg用 @@@ 做了分隔，只获取真正的prodorg
     * @param mapKey 物料与生产组织组成的key
     * @return 生产组织，没有时为空字符串
     */
    private String getMapOrg(String mapKey ) {
        // For example, "1001@@@2002" gives "2002". "1001@@@" splits into one element, because
        // String.split drops trailing empty strings, so it gives "0".
        String[] split = mapKey.split("@@@");
        String org="0";
        if (split.length==2) {
            org=split[1];
        }
        return org;
    }
    
    /**
     * 数据map map key：prodAndMaterial,use as Primary key in map ：@@@
     * @param mapKey 物料与生产组织组成的key
     * @return 物料id
     */
    private String getMapMaterialId(String mapKey ) {
        // Returns the part before "@@@", for example "1001" for "1001@@@2002".
        String[] split = mapKey.split("@@@");
        String materialId=null;
        if (split.length>0) {
            materialId=split[0];
        }
        return materialId;
    }

    /**
     * Splits a comma list and parses each trimmed part, so "11, 12" gives [11L, 12L]. An empty
     * string yields one empty part, which throws NumberFormatException.
     */
    private static Object[] toLongParams(String ids) {
        String[] parts = ids.split(",");
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Long.valueOf(parts[i].trim());
        }
        return values;
    }

    /**
     * For example, 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
