/*
 * Turns source quantities into per-material, per-date rows of a target forecast bill's detail
 * table. call runs startBusinessFlow inside a requiresNew transaction. The flow first loads the
 * target's existing rows, keyed as "material@@@org" and then by date. It then builds source
 * quantities in the same key shape, either from source forecast detail rows scaled by ratio and
 * mod, or from set-off report rows, and looks up each material's base unit and that unit's
 * precision settings. writeToDest walks every key and date and either splits the quantity across
 * active quota entries from the cache or writes it straight through. When the bill's changeway is
 * "1" it adds onto a matching existing row. The collected insert and update parameter arrays get
 * fresh entry ids and run as two batches in their own transaction.
 */
package kd.mmc.mds.formplugin.basedata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSCacheManager;

/**
 * Serializable Callable that handles one slice of material ids against parameters shared with the
 * other slices; it returns no result.
 */
public class BaseCalcRunTask implements Callable<String>, Serializable {
	private static final long serialVersionUID = 1180321487745484802L;
	
	private static final String KEY_PLANGRP = "plangrp";
	private static final Log logger = LogFactory.getLog(BaseCalcRunTask.class);
	/**
	 * Material ids as strings; they are joined unquoted into SQL IN lists and later parsed with
	 * Long.valueOf, so each must be a numeric id.
	 */
	private List<String> subList = null;
	/**
	 * Keys read: ISQUOTA (Boolean, unboxed so it must be present), SOURCES, INTYPE, RATS, DVR and
	 * DESTVRDS; see startBusinessFlow for how each is used.
	 */
	private Map<String, Object> params = null;
	/**
	 * Calculation scheme object; supplies sourcename, changeway, plangrp, dummysite, sourcetype,
	 * mod, amounttype and either outlookperiod or start/end.
	 */
	private DynamicObject bill = null;
	/**
	 * Compared with the ordinal of CalcuColumns.Caltype.XQJH_CAL; only on a match is the bill's
	 * plan group pk written to fplangp, otherwise 0.
	 */
	private int type = 0;

	/**
	 * All forecast tables are read and written through the "pur" route, while material and measure
	 * unit lookups use DBRoute.base.
	 */
	private static final DBRoute pur = new DBRoute("pur");

	/**
	 * Leaves every field null, so the four-argument constructor or deserialization must supply
	 * them before call runs.
	 */
	public BaseCalcRunTask() {
	}

	public BaseCalcRunTask(List<String> materialList, Map<String, Object> paramMap, DynamicObject billObj, int taskType) {
		this.subList = materialList;
		this.params = paramMap;
		this.bill = billObj;
		this.type = taskType;
	}

	@Override
	public String call() throws Exception {
		// Only tags the start and end log lines; replacing dashes with '1' keeps the 36-character
		// length.
		String taskId = UUID.randomUUID().toString().replaceAll("-", "1");
		// The flow runs inside a new transaction whose handle the try-with-resources closes even
		// when the flow throws.
		logger.info("BaseCalcRunningTask888:多线程.-------start：" + taskId + "------" + System.currentTimeMillis());
		// 开启事务
		try (TXHandle h = TX.requiresNew("call")) {
			// 业务处理流程
			startBusinessFlow();
		}
		
		
		// Reached only when the flow did not throw; any failure surfaces as the exception from
		// call.
		logger.info("BaseCalcRunningTask888:多线程.-------end：" + taskId + "------" + System.currentTimeMillis());
		return null;
	}

	
	
	
	public void startBusinessFlow() {
		Boolean isquota = (Boolean) params.get("ISQUOTA");
		// For the normal path these are source forecast bill ids joined into an IN list; for
		// set-off, index 0 is the set id and index 1 an optional set-off version id.
		Object[] pkArray = (Object[]) params.get("SOURCES");//需求源单安排id

		String inType = (String) params.get("INTYPE");
		@SuppressWarnings("unchecked")
		Map<Long, BigDecimal> relations = (Map<Long, BigDecimal>) params.get("RATS");
		// Its cytype becomes fcycletyped on every written row.
		DynamicObject zdvr = (DynamicObject) params.get("DVR");
		DynamicObject dest = (DynamicObject) params.get("DESTVRDS");

		// Builds an unquoted comma list, e.g. ["11","12","13"] gives "11,12,13"; the counter
		// reaching size suppresses the trailing comma.
		StringBuilder materialIdsSb = new StringBuilder();
		int index = 0;
		for (String materialId : subList) {
			index++;
			if (index == subList.size()) {
				materialIdsSb.append(materialId);
				continue;
			}
			materialIdsSb.append(materialId).append(',');
		}

		// Existing target rows are loaded first so writeToDest can choose between updating a row
		// and inserting one.
		Map<String, Map<Date, List<Map<String, String>>>> destMap = this.getDestMaterialData(materialIdsSb.toString(), dest);

		Map<String, Map<Date, BigDecimal>> materialData = new HashMap<String, Map<Date, BigDecimal>>(128);
		// Set-off mode reads report rows and always keys them with org "0".
		if("mds_setoffsetting".equals(inType)) {//冲抵确定物料配比
			materialData = getSetOffMaterialData(inType,pkArray, materialIdsSb.toString(), dest);
		}else {
			materialData = getMaterialData(pkArray, relations, materialIdsSb.toString(), dest);
		}
			
		// Filled as a side effect of getMaterialUnitData, so that call must precede
		// getMeasureunitData.
		Set<String> unitList = new HashSet<String>(128);
		Map<String, String> materialUnitData = getMaterialUnitData(materialIdsSb.toString(), unitList);
		Map<String, String> measureunitData = getMeasureunitData(unitList);
		this.writeToDest(bill, materialData, dest, zdvr, type, isquota.booleanValue(), destMap, materialUnitData,
				measureunitData);
		
		
	}

	/**
	 * Collects 11-value insert arrays (fid, fentryid, fseq, material, cycle type, date, qty, org,
	 * unit, plangrp, source code) and 7-value update arrays, then writes them; always returns
	 * true.
	 */
	private boolean writeToDest(DynamicObject bill, Map<String, Map<Date, BigDecimal>> materials, DynamicObject dest,
			DynamicObject zdvr, int type, boolean isquota, Map<String, Map<Date, List<Map<String, String>>>> destMap,
			Map<String, String> materialUnitData, Map<String, String> measureunitData) {

		String cycletype = zdvr.getString("cytype");
		// The source number is stored in fqtysrc on every inserted or updated row.
		String sourcecode = ((DynamicObject) bill.get("sourcename")).getString("number");
		String changeway = bill.getString("changeway");
		List<Object[]> addParamsList = new ArrayList<Object[]>(128);
		List<Object[]> updateParamsList = new ArrayList<Object[]>(128);
		Object pkValue = dest.getPkValue();
		int totalcount = 0;
		for (Map.Entry<String, Map<Date, BigDecimal>> mts : materials.entrySet()) {
			logger.info("BaseCalcRunningTask:物料维度........." + totalcount++);
			Map<Date, BigDecimal> map = mts.getValue();

			String mapkey = mts.getKey();
			// The material id is the part of the key before "@@@"; quota data is cached per
			// material, not per org.
			String materialId = this.getMapMaterialId(mapkey);
			// A null result means the material has no quota, and setQuotaEntry then falls back to
			// the dummy site.
			String quotajson = MDSCacheManager.getInst().getData("basecalcrun_quota", materialId);
			logger.info("BaseCalcRunningTask:quotajson........." + quotajson);
			for (Map.Entry<Date, BigDecimal> node : map.entrySet()) {
				Object plangrp = 0;
				if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) {
					DynamicObject planGroup = bill.getDynamicObject(KEY_PLANGRP);
					if (planGroup != null) {
						plangrp = planGroup.getPkValue();
					}
				}

				// In quota mode the org in the key is not used; target orgs come from the quota
				// entries or from the dummy site.
				if (isquota) {
					// 需要处理配额
					this.setQuotaEntry(materialUnitData, measureunitData, quotajson, node, materialId, bill, zdvr, type,
							addParamsList, updateParamsList, destMap, pkValue);
				} else {// 没有配额，直接写入表体
					// Change way "1" merges into an existing target row for the same material, org
					// and date; any other value always inserts.
					if ("1".equals(changeway)) {
						Map<Date, List<Map<String, String>>> destmaprow = destMap.get(mapkey);
						String maporg = this.getMapOrg(mapkey);

						this.getEntryByConsAndOrg(materialUnitData, measureunitData, materialId, node, sourcecode, maporg,
								addParamsList, updateParamsList, destmaprow, cycletype, dest.getPkValue(), 0, plangrp);
					} else {
						// Entry id 0 is a placeholder that is replaced below; fseq stays 0.
						Object[] param = new Object[]{dest.getPkValue(), 0, 0, Long.valueOf(materialId), cycletype, node.getKey(),
								node.getValue(), Long.valueOf(this.getMapOrg(mapkey)), Long.valueOf(materialUnitData.get(materialId)), plangrp, sourcecode};
						addParamsList.add(param);
					}
				}
			}

		}

		// Ids come from one genLongIds call for "mds_data.detailentity" and are assigned by list
		// position into slot 1, overwriting any entry id given earlier; update arrays keep their
		// existing fentryid.
		if (addParamsList.size() > 0) {
			ORM orm = ORM.create();
			long[] ids = orm.genLongIds("mds_data.detailentity", addParamsList.size());

			for (int i = 0; i < addParamsList.size(); i++) {
				Object[] param = addParamsList.get(i);
				param[1] = Long.valueOf(ids[i]);
			}
		}

		this.writeSourceToDest(dest.getPkValue(), addParamsList, updateParamsList);

		return true;

	}

	/**
	 * Runs in its own requiresNew transaction, inserting before updating; the two lists are
	 * independent, so the order only matters for the database.
	 */
	private void writeSourceToDest(Object pkid, List<Object[]> addParamsList, List<Object[]> updateParamsList) {

		try (TXHandle h = TX.requiresNew("writeSourceToDest")) {

			if (addParamsList.size() > 0) {
				// The placeholder order must match the insert arrays built in writeToDest,
				// setDummysiteEntry, setDetailMapInfo and getEntryByConsAndOrg.
				String addsql = "insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fcycletyped,fdatenode,"
						+ "ffcqty,fprodorg,fbaseunitid,fplangp,fqtysrc) "
						+ "values(?,?,?,?,?,?,?,?,?,?,?)";

				DB.executeBatch(pur, addsql, addParamsList);
			}

			if (updateParamsList.size() > 0) {
				// Update arrays carry ffcqty, cycle type, org, unit, plangrp and source code, with
				// the target fentryid last for the WHERE clause.
				String updatesql = "update T_MDS_FCDATADTLENT set ffcqty=?, fcycletyped=?,fprodorg=?,fbaseunitid=?,fplangp=?,fqtysrc=? where fentryid = ? ";

				DB.executeBatch(pur, updatesql, updateParamsList);
			}

		}

	}

	// 写配额信息
	private void setQuotaEntry(Map<String, String> materialUnitData, Map<String, String> measureunitData,
			String quotajson, Map.Entry<Date, BigDecimal> mentry, String materialId, DynamicObject bill,
			DynamicObject zdvr, int types, List<Object[]> addParamsList, List<Object[]> updateParamsList,
			Map<String, Map<Date, List<Map<String, String>>>> destMap, Object pkid) {

		// 获取配额json
		// 先判断是否按配额物料拆分过
		// 拆配额物料表示，筛选配额数据找到对应物料再拆

		// 判断如果当前时间大于有效日期，则不生效，取物料原有的
		Long quotadate = mentry.getKey().getTime();
		// Counts active quota entries across both passes below; zero means no entry covers this
		// date.
		int effectCount = 0;
		Object plangrp = 0;
		if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) {
			DynamicObject planGroup = bill.getDynamicObject(KEY_PLANGRP);
			if (planGroup != null) {
				plangrp = planGroup.getPkValue();
			}
		}

		// With no cached quota the whole quantity goes to the dummy site.
		if (quotajson == null) {
			this.setDummysiteEntry(materialUnitData, measureunitData, plangrp, materialId, mentry, bill, zdvr, types,
					addParamsList, updateParamsList, destMap, pkid, 0);
			return;
		}

		// Each entry carries EFFECTDATE and LOSEDATE as epoch milliseconds, plus QUOTATYPE,
		// QUOTAMOD and ALLOCATEORG.
		JSONArray quotaObj = JSONArray.parseArray(quotajson);
		// 判断多物料和多产地，确定最先生效的配额
		// 将相关的配额数据重新组织

		JSONArray effectmaterialArray = new JSONArray();// 可用物料
		JSONArray effectproductArray = new JSONArray();// 可用产地
		Map<String, String> repeatMap = new HashMap<String, String>(128);// 已有物料配额的需求日期

		// 如果同一需求日期的配额在有优先级的时候有多条，那么按优先级顺序执行即可
		for (int n = 0; n < quotaObj.size(); n++) {
			JSONObject jsonobj = (JSONObject) quotaObj.get(n);
			Long effectdate = jsonobj.getLong("EFFECTDATE");
			Long losedate = jsonobj.getLong("LOSEDATE");
			String quotatype = jsonobj.getString("QUOTATYPE");

			// Inclusive on both ends: a node at 1000 ms with effect 1000 and lose 2000 is active.
			if (quotadate >= effectdate && quotadate <= losedate) {
				// quotadate is fixed within one call, so repeatMap only records whether any active
				// material-type quota exists for this date.
				String quoDate = quotadate + "@";
				if ("bd_material".equals(quotatype)) {
					effectmaterialArray.add(jsonobj);

					repeatMap.put(quoDate, quoDate);
				}

				effectCount++;
			}
		}

		// 配额中的物料优先，同一日期已有物料配额时不再取产地配额
		for (int n = 0; n < quotaObj.size(); n++) {
			JSONObject jsonobj = (JSONObject) quotaObj.get(n);
			Long effectdate = jsonobj.getLong("EFFECTDATE");
			Long losedate = jsonobj.getLong("LOSEDATE");
			String quotatype = jsonobj.getString("QUOTATYPE");

			if (quotadate >= effectdate && quotadate <= losedate) {// 只有在有效期内的才算

				String quoDate = quotadate + "@";
				// Org quotas are kept only when no material quota is active. For example, one
				// active bd_material entry and two active org entries leave this array empty.
				if (!"bd_material".equals(quotatype) && !repeatMap.containsKey(quoDate)) {
					effectproductArray.add(jsonobj);
				}

				effectCount++;
			}
		}

		// When nothing is active the quantity is written to the dummy site, exactly as when there
		// is no quota at all.
		if (effectCount == 0) {// 不存在的或无
			// 写入到表体
			this.setDummysiteEntry(materialUnitData, measureunitData, plangrp, materialId, mentry, bill, zdvr, types,
					addParamsList, updateParamsList, destMap, pkid, 0);
			effectCount = 0;
		}

		if (effectmaterialArray.size() > 0) {
			// 写入表体数据
			this.setDetailMapInfo(materialUnitData, measureunitData, destMap, plangrp, pkid, materialId,
					effectmaterialArray, mentry, bill, zdvr, types, addParamsList, updateParamsList);
		}

		// Never non-empty together with the material array, because any active material quota
		// blocks every org quota for the date.
		if (effectproductArray.size() > 0) {
			// 写入表体数据
			this.setDetailMapInfo(materialUnitData, measureunitData, destMap, plangrp, pkid, materialId,
					effectproductArray, mentry, bill, zdvr, types, addParamsList, updateParamsList);
		}

	}

	/**
	 * Writes the node's whole quantity to the bill's dummy site org; does nothing when the bill
	 * has no dummy site or the quantity is null or zero.
	 */
	private void setDummysiteEntry(Map<String, String> materialUnitData, Map<String, String> measureunitData,
			Object plangrp, String materialId, Map.Entry<Date, BigDecimal> node, DynamicObject bill,
			DynamicObject zdvr, int type, List<Object[]> addParamsList, List<Object[]> updateParamsList,
			Map<String, Map<Date, List<Map<String, String>>>> destMap, Object pkid, long entryId) {

		String cycletype = zdvr.getString("cytype");
		// 没有配额或没有执行配额信息的则往虚拟站点写入

		// 取单据的虚拟站点，有的话就生成，没有就不生成
		DynamicObject dummysite = bill.getDynamicObject("dummysite");

		if (null == dummysite) {
			return;
		}
		if (node.getValue() == null || BigDecimal.ZERO.compareTo(node.getValue()) == 0) {
			return;
		}

		// Same "material@@@org" shape as the keys from getDestMaterialData, so existing dummy-site
		// rows can be matched.
		String destkey = materialId + "@@@" + dummysite.getPkValue();

		Map<Date, List<Map<String, String>>> destmaprow = destMap.get(destkey);

		String sourcecode = ((DynamicObject) bill.get("sourcename")).getString("number");// 源单
		String changeway = bill.getString("changeway");

		String baseunit = materialUnitData.get(materialId);
		if ("1".equals(changeway)) {

			this.getEntryByConsAndOrg(materialUnitData, measureunitData, materialId, node, sourcecode,
					String.valueOf(dummysite.getPkValue()), addParamsList, updateParamsList, destmaprow, cycletype, pkid,
					entryId, plangrp);
		} else {
			// entryId is the 0 placeholder passed by both callers and is replaced with a generated
			// id in writeToDest.
			Object[] param = new Object[]{pkid, entryId, 0, Long.valueOf(materialId), cycletype, node.getKey(),
					node.getValue(), dummysite.getPkValue(), Long.valueOf(baseunit), plangrp, sourcecode};
			addParamsList.add(param);
		}

	}

	/**
	 * Splits the node quantity across active quota entries by QUOTAMOD, writing each share to that
	 * entry's ALLOCATEORG.
	 */
	private void setDetailMapInfo(Map<String, String> materialUnitData, Map<String, String> measureunitData,
			Map<String, Map<Date, List<Map<String, String>>>> destMap, Object plangrp, Object pkid, String materialId,
			JSONArray effectmaterialArray, Map.Entry<Date, BigDecimal> node, DynamicObject bill, DynamicObject zdvr,
			int type, List<Object[]> addParamsList, List<Object[]> updateParamsList) {

		String cycletype = zdvr.getString("cytype");
		int size = effectmaterialArray.size();
		String baseunit = materialUnitData.get(materialId);
		// A string in the form "precision@@precisiontype" from getMeasureunitData; getUnitDeal
		// splits it for every entry except the last.
		String measureunit = measureunitData.get(baseunit);

		BigDecimal total = BigDecimal.ZERO;
		// Saved because the node's value is temporarily replaced with each share in the update
		// branch.
		BigDecimal nodeValue = node.getValue();
		for (int n = 0; n < effectmaterialArray.size(); n++) {
			JSONObject obj = effectmaterialArray.getJSONObject(n);
			BigDecimal quotamod = obj.getBigDecimal("QUOTAMOD");

			String allocateorg = obj.getString("ALLOCATEORG");

			String sourcecode = ((DynamicObject) bill.get("sourcename")).getString("number");// 源单
			String changeway = bill.getString("changeway");

			String destkey = materialId + "@@@" + allocateorg;

			Map<Date, List<Map<String, String>>> destmaprow = destMap.get(destkey);

			if ("1".equals(changeway)) {// 更新

				// total accumulates the earlier shares so the last entry can take the remainder.
				BigDecimal fcqty = getUnitDeal(measureunit, n, size, node.getValue(), total, quotamod);
				total = total.add(fcqty);
				// The node is reused to pass the share to getEntryByConsAndOrg; restoring it right
				// after keeps every share computed from the full quantity.
				node.setValue(fcqty);

				this.getEntryByConsAndOrg(materialUnitData, measureunitData, materialId, node, sourcecode, allocateorg,
						addParamsList, updateParamsList, destmaprow, cycletype, pkid, 0, plangrp);

				node.setValue(nodeValue);

			} else {
				// 按配额比例拆分数量
				BigDecimal fcqty = getUnitDeal(measureunit, n, size, node.getValue(), total, quotamod);
				total = total.add(fcqty);

				Object[] param = new Object[]{pkid, 0, 0, Long.valueOf(materialId), cycletype, node.getKey(), fcqty,
						Long.valueOf(allocateorg), Long.valueOf(baseunit), plangrp, sourcecode};
				addParamsList.add(param);
			}
		} // end of for

	}

	/**
	 * The last index returns nodeData minus the earlier shares, so the shares always sum exactly
	 * to nodeData. For 10 split by three mods of 0.3333 at precision 0 this gives 3, 3 and 4.
	 */
	private BigDecimal getUnitDeal(String measureunit, int index, int size, BigDecimal nodeData, BigDecimal total,
			BigDecimal quotamod) {
		// 精度处理，最后一条取剩余数量
		BigDecimal newdata = BigDecimal.ZERO;
		if (index == size - 1) {
			newdata = nodeData.subtract(total);
			return newdata;
		}

		// split[0] is the integer precision and split[1] the precision type code.
		String[] split = measureunit.split("@@");

		int precision = Integer.parseInt(split[0]);
		String precisionaccount = split[1];

		RoundingMode deal = RoundingMode.HALF_UP;
		// Type "2" truncates and "3" rounds away from zero; any other code rounds half up. At
		// precision 2, 2.345 becomes 2.34, 2.35 and 2.35 respectively.
		switch (precisionaccount) {
			case "2" :
				deal = RoundingMode.DOWN;
				break;
			case "3" :
				deal = RoundingMode.UP;
				break;

			default :
				deal = RoundingMode.HALF_UP;
				break;
		}

		newdata = nodeData.multiply(quotamod).setScale(precision, deal);

		return newdata;
	}

	// 去重和累加操作
	private void getEntryByConsAndOrg(Map<String, String> materialUnitData, Map<String, String> measureunitData,
			String materialId, Map.Entry<Date, BigDecimal> node, String sourcecode, String org,
			List<Object[]> addParamsList, List<Object[]> updateParamsList,
			Map<Date, List<Map<String, String>>> destmaprow, String cycletype, Object pkid, long entryId, Object plangrp) {
		// 去重处理
		Long baseunit = Long.valueOf(materialUnitData.get(materialId));
		// With no existing rows for this material and org, or none on this date, a new row is
		// queued for insert.
		if (destmaprow == null || destmaprow.isEmpty()) {// 新增
			Object[] param = new Object[]{pkid, entryId, 0, Long.valueOf(materialId), cycletype, node.getKey(),
					node.getValue(), Long.valueOf(org), baseunit, plangrp, sourcecode};
			addParamsList.add(param);
			return;
		} else {
			if (!destmaprow.containsKey(node.getKey())) {
				Object[] param = new Object[]{pkid, entryId, 0, Long.valueOf(materialId), cycletype, node.getKey(),
						node.getValue(), Long.valueOf(org), baseunit, plangrp, sourcecode};
				addParamsList.add(param);
				return;
			}
		}

		// Only the first existing row for the date is updated, to the node quantity plus its
		// stored ffcqty (existing 5 plus node 3 gives 8); other rows on that date stay as they
		// are.
		List<Map<String, String>> list = destmaprow.get(node.getKey());

		int index = 0;
		for (Map<String, String> lmap : list) {
			if (index == 0) {

				BigDecimal ffcqty = lmap.get("ffcqty") == null ? BigDecimal.ZERO : new BigDecimal(lmap.get("ffcqty"));
				Object[] param = new Object[]{node.getValue().add(ffcqty), cycletype, Long.valueOf(org), baseunit,
						plangrp, sourcecode, Long.valueOf(lmap.get("fentryid"))};
				updateParamsList.add(param);
			}

			index++;
		}
		return;
	}

	private String getMapMaterialId(String mapKey) {
		String[] split = mapKey.split("@@@");

		String materialId = null;
		if (split.length > 0) {
			materialId = split[0];
		}

		return materialId;
	}

	// 取产地
	private String getMapOrg(String mapKey) {
		// Key "123@@@" comes from a null prodorg; split drops the trailing empty string, leaving
		// length 1, so the org is "0".
		String[] split = mapKey.split("@@@");

		String org = "0";
		if (split.length == 2) {
			org = split[1];
		}

		return org;
	}

	private Map<String, Map<Date, BigDecimal>> getMaterialData(Object[] pkArray, Map<Long, BigDecimal> relations,
			String materialIds, DynamicObject dest) {
		Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>(128);
		String sbStr = "cdl.fid,cdl.fentryid,cdl.fseq,cdl.fmaterialid,cdl.fdatenode,cdl.ffcqty,cdl.fbaseunitid,cdl.fprodorg,cdl.fplangp,"
				+ "cdl.fwriteoffnum,cdl.fremark";

		// 构建sql的ID字段
		String sbids = null;
		StringBuilder sbidsSb = new StringBuilder();
		// Starts at 1 so the last id is written without a trailing comma.
		int index = 1;
		for (Object pkid : pkArray) {
			if (index == pkArray.length) {
				sbidsSb.append(pkid);
			} else {
				sbidsSb.append(pkid);
				sbidsSb.append(",");
			}
			index++;
		}
		sbids = sbidsSb.toString();

		// The header join supplies ffcvrnnum, the version number used to look up the ratio in
		// relations.
		String queryMainSql = "select " + sbStr
				+ ",cd.ffcvrnnum,cd.fbillno from T_MDS_FCDATADTLENT  cdl inner join t_mds_fcdata cd on cdl.fid = cd.fid where "
				+ "cdl.fid in (" + sbids + ") and cdl.fmaterialid in (" + materialIds
				+ ") order by cdl.fmaterialid,cdl.fprodorg";
		DataSet queryMainData = DB.queryDataSet("querySopData", pur, queryMainSql);

		try {
			for (Row row : queryMainData) {
				// Ratio defaults to 1 and is taken from relations only when the row has a nonzero
				// version number.
				BigDecimal pds = BigDecimal.ONE;
				if (relations != null && !relations.isEmpty()) {
					Long fcvrnnum = row.getLong("ffcvrnnum");
					if (fcvrnnum != null && fcvrnnum != 0) {
						pds = relations.get(fcvrnnum);
					}
				}

				// 如果是萃取(循环策略)-> BIGDECIMAL 萃取的比例 如果是产品（生产） 则为1
				String stype = bill.getString("sourcetype");// 来源类型

				BigDecimal divisor = new BigDecimal("100");
				// Any source type other than "mds_corl" resets the ratio to 1, yet the division by
				// 100 still applies.
				if (!"mds_corl".equals(stype)) {
					pds = BigDecimal.ONE;
				}

				// 取目标计算方案的配置，按周还是按天
				DynamicObject destVersion = dest.getDynamicObject("fcvrnnum");
				// "1" means weekly, per the original note; any other value keeps the exact date.
				String cytype = destVersion.getString("cytype");// 1是周，2是天

				BigDecimal mod = bill.getBigDecimal("mod");// 虚拟需求的计算方案数量，修改比例系数

				// 计算开始
				Date[] arrays = this.getDateByOutlookPeriodOrDirect(bill);
				Date end = arrays[1];

				// An empty or null type is treated as "0", meaning no write-off; any other value
				// subtracts fwriteoffnum, and the result is floored at zero.
				String amt = bill.getString("amounttype");// 冲抵类型
				Date datenode = row.getDate("fdatenode");
				if (datenode != null) {
					datenode = DateUtil.getZeroTime(datenode);
				}
				String material = row.getString("fmaterialid");

				BigDecimal svalue = row.getBigDecimal("ffcqty");
				String prodorg = row.getString("fprodorg");
				// 周开始的情况，目标的日期全部往前挪到本周一
				if (datenode != null && end != null && CalcuColumns.compare(datenode, end) <= 0) {
					String dayofweek = destVersion.getString("dayofweek");

					// 判断是否需要冲抵

					if (amt == null || "".equals(amt)) {
						amt = "0";
					}
					BigDecimal writeoff = row.get("fwriteoffnum") == null ? BigDecimal.ZERO
							: row.getBigDecimal("fwriteoffnum");

					// 0：无需冲抵，1：按行1:1冲抵
					BigDecimal resultvalue = "0".equals(amt) ? svalue : svalue.subtract(writeoff);

					if (resultvalue.compareTo(BigDecimal.ZERO) <= 0) {
						resultvalue = BigDecimal.ZERO;
					}

					// 数量 = 结果数量 * 比例 / 100 * mod
					BigDecimal result = resultvalue.multiply(pds).divide(divisor, RoundingMode.HALF_UP).multiply(mod);

					Map<Date, BigDecimal> dns = null;

					// 按周、天 判断目标部分
					// stringBuilder构造
					StringBuilder sb = new StringBuilder();
					// A null org leaves "material@@@", which getMapOrg later reads as org "0".
					sb.append(material).append("@@@");
					if (prodorg != null) {
						sb.append(prodorg);
					}
					String prodAndMaterial = sb.toString();
					// 判断物料加产地是否在map中，如果不在，则new出来，在的话，执行累加
					if (!map.containsKey(prodAndMaterial)) {
						dns = new HashMap<Date, BigDecimal>(16);

						// Weekly dates move to the week's Monday, then shift by the target
						// version's dayofweek through DateUtil.getMondayOffset.
						if ("1".equals(cytype)) {
							// 认为是周计算
							Date monday = DateUtil.findTheWeekMonday(datenode);

							// 将周一的日期往后移动到指定的日期
							monday = DateUtil.getMondayOffset(monday, dayofweek);
							dns.put(monday, result);
						} else {
							dns.put(datenode, result);
						}

						map.put(prodAndMaterial, dns);
						// The first row for a key seeds its map, and the continue skips the
						// accumulation below.
						continue;
					}
					dns = map.get(prodAndMaterial);
					// 按周处理
					if ("1".equals(cytype)) {
						// 认为是周计算
						Date monday = DateUtil.findTheWeekMonday(datenode);

						// 将周一的日期往后移动到指定的日期
						monday = DateUtil.getMondayOffset(monday, dayofweek);

						// Later rows add onto the same Monday or date bucket.
						BigDecimal existing = dns.get(monday) == null ? BigDecimal.ZERO : dns.get(monday);

						BigDecimal sum = result.add(existing);

						dns.put(monday, sum);
					} else {
						BigDecimal existing = dns.get(datenode) == null ? BigDecimal.ZERO : dns.get(datenode);

						BigDecimal sum = result.add(existing);

						dns.put(datenode, sum);
					}
				}
			}
		} finally {
			// Closed in finally so the data set is released even when a row throws mid-iteration.
			if (queryMainData != null) {
				queryMainData.close();
			}
		}
		return map;
	}

	/**
	 * Reads set-off report rows whose fsetoffqty is 0 and fforecastqty is nonzero, and sums
	 * fexecqty as-is, with no ratio, mod or write-off.
	 */
	private Map<String, Map<Date, BigDecimal>> getSetOffMaterialData(String intype,Object[] pkArray, String materialIds,
			DynamicObject dest) {
		Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>(128);
		StringBuilder sbs = new StringBuilder();
		// "1=1" lets every later condition start with "and".
		sbs.append("select fmaterialid,fexecqty,ffordate  from t_mds_fnreport where  1=1  ");
		sbs.append(" and fsetid = ");
		sbs.append(pkArray[0]);
		
		sbs.append(" and fsetoffqty = 0 ");
		sbs.append(" and fforecastqty != 0 ");
		sbs.append(" and fmaterialid in (");
		sbs.append(materialIds);
		sbs.append(") ");
		
		// Index 1 is read unconditionally, so SOURCES must hold at least two elements in set-off
		// mode.
		if(pkArray[1] != null) {
			sbs.append(" and fsetoffverid = ");
			sbs.append(pkArray[1]);
		}
		
		
		DataSet queryMainData = DB.queryDataSet("querySetOffData", pur, sbs.toString());

		try {
			for (Row row : queryMainData) {
				// 取目标计算方案的配置，按周还是按天
				DynamicObject destVersion = dest.getDynamicObject("fcvrnnum");
				String cytype = destVersion.getString("cytype");// 1是周，2是天

				// 计算开始
				Date[] arrays = this.getDateByOutlookPeriodOrDirect(bill);
				Date end = arrays[1];

				Date datenode = row.getDate("ffordate");
				if (datenode != null) {
					datenode = DateUtil.getZeroTime(datenode);
				}
				String material = row.getString("fmaterialid");

				// A null execution quantity counts as zero.
				BigDecimal result = row.get("fexecqty") == null ? BigDecimal.ZERO
						: row.getBigDecimal("fexecqty");
				// 周开始的情况，目标的日期全部往前挪到本周一
				if (datenode != null && end != null && CalcuColumns.compare(datenode, end) <= 0) {

					Map<Date, BigDecimal> dns = null;

					// 按周、天 判断目标部分
					String prodAndMaterial = material + "@@@0";
					
					// 判断物料是否在map中，如果不在，则new出来，在的话，执行累加
					if (!map.containsKey(prodAndMaterial)) {
						dns = new HashMap<Date, BigDecimal>(16);

						if ("1".equals(cytype)) {
							// 认为是周计算
							Date monday = DateUtil.findTheWeekMonday(datenode);
							dns.put(monday, result);
						} else {
							dns.put(datenode, result);
						}

						map.put(prodAndMaterial, dns);
						continue;
					}
					dns = map.get(prodAndMaterial);
					// 按周处理
					if ("1".equals(cytype)) {
						// 认为是周计算
						Date monday = DateUtil.findTheWeekMonday(datenode);
						BigDecimal existing = dns.get(monday) == null ? BigDecimal.ZERO : dns.get(monday);
						BigDecimal sum = result.add(existing);
						dns.put(monday, sum);
					} else {
						BigDecimal existing = dns.get(datenode) == null ? BigDecimal.ZERO : dns.get(datenode);

						BigDecimal sum = result.add(existing);

						dns.put(datenode, sum);
					}
				}
			}
		} finally {
			if (queryMainData != null) {
				queryMainData.close();
			}
		}
		return map;
	}

	private Map<String, Map<Date, List<Map<String, String>>>> getDestMaterialData(String materialIds,
			DynamicObject dest) {
		Map<String, Map<Date, List<Map<String, String>>>> map = new HashMap<String, Map<Date, List<Map<String, String>>>>(
				128);
		String sbStr = "fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty,fbaseunitid,fnowqty,fqtysrc,fwriteoffnum,fprodorg,fplangp,fwriteoffnum,fremark";
		String sbids = dest.getPkValue().toString();

		// The ORDER BY covers only material and org, so the order of rows within one date is not
		// fixed, and getEntryByConsAndOrg updates whichever comes first.
		String queryMainSql = "select " + sbStr + " from T_MDS_FCDATADTLENT where fid in (" + sbids
				+ ") and fmaterialid in " + "(" + materialIds + ") order by fmaterialid,fprodorg ";
		DataSet queryMainData = DB.queryDataSet("querySopData", pur, queryMainSql);
		try {
			for (Row row : queryMainData) {
				Date datenode = row.getDate("fdatenode");
				if (datenode != null) {
					datenode = DateUtil.getZeroTime(datenode);
				}

				String material = row.getString("fmaterialid");
				String prodorg = row.getString("fprodorg");

				Map<Date, List<Map<String, String>>> rowMap = new HashMap<Date, List<Map<String, String>>>(128);
				List<Map<String, String>> rowList = new ArrayList<Map<String, String>>(128);
				Map<String, String> lMap = new HashMap<String, String>(128);

				// stringBuilder构造
				StringBuilder sb = new StringBuilder();
				sb.append(material);
				sb.append("@@@");
				if (prodorg != null) {
					sb.append(prodorg);
				}
				String prodAndMaterial = sb.toString();

				// 判断物料加产地是否在map中，如果不在，则new出来，在的话，执行追加
				if (!map.containsKey(prodAndMaterial)) {
					rowMap = new HashMap<Date, List<Map<String, String>>>(16);
					rowList = new ArrayList<Map<String, String>>(16);
					lMap = new HashMap<String, String>(16);
					lMap.put("fentryid", row.getString("fentryid"));
					lMap.put("ffcqty", row.getString("ffcqty"));

					rowList.add(lMap);
					rowMap.put(datenode, rowList);
					map.put(prodAndMaterial, rowMap);
					continue;
				}

				rowMap = map.get(prodAndMaterial);
				rowList = rowMap.get(datenode);

				// A known key and date appends the row; otherwise a new date list is started
				// below.
				if (rowList != null) {
					lMap = new HashMap<String, String>(16);
					lMap.put("fentryid", row.getString("fentryid"));
					lMap.put("ffcqty", row.getString("ffcqty"));
					rowList.add(lMap);
					continue;
				}

				rowList = new ArrayList<Map<String, String>>(16);
				lMap = new HashMap<String, String>(16);
				lMap.put("fentryid", row.getString("fentryid"));
				lMap.put("ffcqty", row.getString("ffcqty"));
				rowList.add(lMap);
				rowMap.put(datenode, rowList);
			}
		} finally {
			if (queryMainData != null) {
				queryMainData.close();
			}
		}
		return map;
	}

	private Map<String, String> getMeasureunitData(Set<String> unitList) {
		Map<String, String> map = new HashMap<String, String>(128);
		int index = 0;
		StringBuilder unitIds = new StringBuilder();
		for (String unitId : unitList) {
			index++;
			if (index == unitList.size()) {
				unitIds.append(unitId);
				continue;
			}
			unitIds.append(unitId);
			unitIds.append(',');

		}
		String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit where  fid in " + "(" + unitIds
				+ ") ";
		DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);
		try {
			for (Row row : queryMainData) {
				String fid = row.getString("fid");
				String precision = row.getString("fprecision");
				String precisiontype = row.getString("fprecisiontype");

				map.put(fid, precision + "@@" + precisiontype);
			}
		} finally {
			if (queryMainData != null) {
				queryMainData.close();
			}
		}
		return map;
	}

	/**
	 * Maps material id to base unit id and adds each unit to unitList; as a set, it queries each
	 * shared unit only once.
	 */
	private Map<String, String> getMaterialUnitData(String materialIds, Set<String> unitList) {
		Map<String, String> map = new HashMap<String, String>(128);
		String queryMainSql = "select fid,fbaseunit from T_BD_Material where  fid in " + "(" + materialIds + ") ";
		DataSet queryMainData = DB.queryDataSet("queryunitData", DBRoute.base, queryMainSql);
		try {
			for (Row row : queryMainData) {
				String fid = row.getString("fid");
				String baseunit = row.getString("fbaseunit");

				map.put(fid, baseunit);
				unitList.add(baseunit);
			}
		} finally {
			if (queryMainData != null) {
				queryMainData.close();
			}
		}

		return map;
	}

	/**
	 * 计算需求日期
	 * 
	 * @param bill
	 * @return
	 */
	private Date[] getDateByOutlookPeriodOrDirect(DynamicObject bill) {
		Date start = null;
		Date end = null;
		// Bills of entity "mds_pdcc" use their own start and end fields.
		if ("mds_pdcc".equals(bill.getDataEntityType().getName())) {
			start = bill.getDate("start");
			end = bill.getDate("end");
		} else {
			// Other bills end outlookperiod days after the current moment; Calendar's lenient set
			// rolls an overflowing day into the next month, and outlookperiod must be an Integer.
			Object outlookperiod = bill.get("outlookperiod");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			start = calendar.getTime();
			Integer outlookperiodInt = (Integer) outlookperiod;
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + outlookperiodInt.intValue());
			end = calendar.getTime();
		}

		return new Date[]{start, end};
	}

}
