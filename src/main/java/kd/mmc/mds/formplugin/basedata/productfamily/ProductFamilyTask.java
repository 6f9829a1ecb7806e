/*
 * Scheduled task that creates product family records for materials that do not have one yet. Under
 * a global distributed lock, it reads the enabled, audited product family records and collects
 * their product ids and offering codes. It then loads enabled, audited materials, limited to those
 * offering codes when offering_filter is "1", and drops the materials that already have a record.
 * When material_classify_filter is given, it keeps only materials in those material groups,
 * optionally also limited by fstandard_number. It saves one new enabled, audited record per
 * remaining material.
 */
package kd.mmc.mds.formplugin.basedata.productfamily;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

import org.apache.commons.collections4.MapUtils;

public class ProductFamilyTask extends AbstractTask {
	private static final String LOCK_GLOBAL = "mds_productfamily-global";
	private static final String MDS_PRODUCTFAMILY ="mds_productfamily";
	private static final String FIELD_MATERIELITEM = "materielitem";// 产品
	private static final String FIELD_PRODUCTFAMILY = "productfamily";// 产品族
	private static final String FIELD_PLANUSER = "planuser";// 归档计划员
	/**
	 * 产品内码
	 */
	public static final String SHOW_OFFERING = "offeringshow";
	/**
	 * 产品名称
	 */
	public static final String SHOW_ITEMNAME = "itemnameshow";
	private static final String FIELD_MATERIALPLAN = "materialplan";// 物料计划
	/** -- 系统字段 -- */
	private static final String SYS_CREATOR = "creator";// 创建人
	private static final String SYS_CREATETIME = "createtime";// 创建时间
	private static final String SYS_MODIFIER = "modifier";// 修改人
	private static final String SYS_MODIFYTIME = "modifytime";// 修改时间
	private static final String SYS_STATUS = "status";// 数据状态
	private static final String SYS_ENABLE = "enable";// 使用状态
	private static final String SYS_MASTERID = "masterid";// 主键
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// A reentrant lock under a fixed name makes overlapping runs wait for each other. The
		// unlock in the finally block releases it even when querying or saving throws.
		DLock globalLock = DLock.createReentrant(LOCK_GLOBAL,ResManager.loadKDString("保存尝试获取全局锁", "ProductFamilyTask_0", "mmc-mds-formplugin",new Object[0]));
		globalLock.lock();
		try {
			QFilter productFilter = new QFilter(SYS_ENABLE, "=", "1");
			productFilter.and(SYS_STATUS, "=", "C");
			DynamicObjectCollection allData = QueryServiceHelper.query(MDS_PRODUCTFAMILY,"id,materielitem.id,materielitem.offeringcode",new QFilter[] { productFilter });
			String materialClassifyFilter = null;
			String fstandardNumber = null;
			String offeringFilter = null;
			// An empty parameter map leaves all three options null, which turns off both the group
			// filter and the offering filter. A missing key defaults to "", which has the same
			// effect.
			if(!map.isEmpty()) {
				materialClassifyFilter = MapUtils.getString(map, "material_classify_filter", "");
				fstandardNumber = MapUtils.getString(map, "fstandard_number", "");
				offeringFilter = MapUtils.getString(map, "offering_filter", "");
			}
			//归档的数据中产品内码
			Set<Long> offeringSet = getAllOfferingSet(allData);
			//归档的数据中产品id
			Set<Long> itemIdSet = getExistItemSet(allData);
			
			//所有满足条件的产品
			Map<Long, DynamicObject> relItemMap = getAllItemMap(offeringSet,offeringFilter);
			
			//新的满足条件的产品id
			Set<Long> newItemSet = new HashSet<>(1024);
			for (Long key : relItemMap.keySet()) {
				newItemSet.add(key);
			}
			// Existing products are removed from the candidates. For example, materials {1, 2, 3}
			// with existing records for {2} leave {1, 3}.
			newItemSet.removeAll(itemIdSet);
			
			Set<Long> removeIdSet = new HashSet<>();
			//需要过滤 物料分类？
			if(materialClassifyFilter != null && StringUtils.isNotEmpty(materialClassifyFilter)) {
				//符合条件的产品id
				Set<Long> passMaterialIdSet = new HashSet<>();
				// Only the remaining candidate ids are checked against the material group details.
				// materialClassifyFilter is split on commas, so "A,B" matches group number A or B.
				QFilter groupFilter = new QFilter("material.id", "in", newItemSet);
				groupFilter.and("group.number","in", materialClassifyFilter.split(","));
				// The group standard condition is added only when fstandard_number is non-empty,
				// and it is also comma-separated.
				if(fstandardNumber != null && StringUtils.isNotEmpty(fstandardNumber))
				groupFilter.and("group.standard.number","in", fstandardNumber.split(","));
				DynamicObjectCollection materialobjs = QueryServiceHelper.query("bd_materialgroupdetail","material.id,group.number,group.standard.number",new QFilter[] { groupFilter });
				for (DynamicObject dynamicObject : materialobjs) {
					passMaterialIdSet.add(dynamicObject.getLong("material.id"));
				}
				// Any candidate with no matching group detail row is dropped. A material that is
				// in none of the listed groups is therefore not created.
				for (Long materialId : newItemSet) {
					if(!passMaterialIdSet.contains(materialId)) {
						removeIdSet.add(materialId);
					}
				}
			}

			newItemSet.removeAll(removeIdSet);
			
			saveData(newItemSet,relItemMap);
		} finally {
			globalLock.unlock();
		}
	}

	/**
	 * Every id in newItemSet comes from the keys of relItemMap, so each lookup here finds its
	 * material. All new records go to the database in one save call. An empty set saves nothing.
	 */
	private void saveData(Set<Long> newItemSet, Map<Long, DynamicObject> relItemMap) {
		//保存数据
		if (newItemSet != null && !newItemSet.isEmpty()) {
			List<DynamicObject> saveDatas = new ArrayList<DynamicObject>(1024);
			for (Long id : newItemSet) {
				//产品
				DynamicObject item = relItemMap.get(id);
				
				DynamicObject data = BusinessDataServiceHelper.newDynamicObject(MDS_PRODUCTFAMILY);
				//产品
				data.set(FIELD_MATERIELITEM, item);
				//产品线-产品族
				String productfamily = ProductFamilyCommons.getProductfamily(item);
				data.set(FIELD_PRODUCTFAMILY, productfamily);
				//物料计划
				DynamicObject materialPlan = ProductFamilyCommons.getMaterialPlan(item);
				data.set(FIELD_MATERIALPLAN, materialPlan);

				//设置创建人为用户1
				data.set(SYS_CREATOR, 1);
				// 设置创建日期为当前日期
				data.set(SYS_CREATETIME, new Date());
				// 设置修改人
				data.set(SYS_MODIFIER, 1);
				// 设置修改时间
				data.set(SYS_MODIFYTIME, new Date());
				//设置数据使用状态为启用
				data.set(SYS_ENABLE, "1");
				//设置单据状态为审核状态
				data.set(SYS_STATUS, "C");
				// The same generated long id is used for both id and masterid, so each record is
				// its own master.
				long newId = ormGetLongId(MDS_PRODUCTFAMILY);
				//设置id
				data.set("id", newId);
				//设置主键
				data.set(SYS_MASTERID, newId);
				saveDatas.add(data);
			}

			DynamicObject[] result = saveDatas.toArray(new DynamicObject[0]);
			SaveServiceHelper.save(result);
		}
	}
	/**
	 * 获取新的长整型ID
	 * @param entityName
	 * @return
	 */
	private long ormGetLongId(String entityName) {
		
		return ORM.create().genLongId(entityName);
	}
	//产品id
	private Set<Long> getExistItemSet(DynamicObjectCollection allData) {
		Set<Long> result = new HashSet<Long>();
		if (allData != null && !allData.isEmpty()) {
			for (int i = 0; i < allData.size(); i++) {
				DynamicObject data = allData.get(i);
				 // Collects the product id of each existing product family record, which execute
				 // uses to skip products that already have one.
				 result.add((data.getLong("materielitem.id")));
			}
		}
		return result;
	}
	//全部产品
	private Map<Long, DynamicObject> getAllItemMap(Set<Long> offeringSet, String offeringFilter) {
		Map<Long, DynamicObject> result = new HashMap<>();
		// When offering_filter is not "1", all enabled, audited materials are loaded. When it is
		// "1", only materials with the existing offering codes are loaded. When it is "1" and
		// there are no codes, the map stays empty and the task creates nothing.
		if (!"1".equals(offeringFilter) || offeringSet != null && !offeringSet.isEmpty()) {
			// 关联产品
			QFilter filter = new QFilter(SYS_ENABLE, "=", "1");
			filter.and(SYS_STATUS, "=", "C");
			if("1".equals(offeringFilter)) {
				filter.and("offeringcode", "in", offeringSet);
			}
			DynamicObject[] materialObjects = BusinessDataServiceHelper.load("bd_material",
					"id,number,name,offeringcode", new QFilter[] { filter });
			if (materialObjects != null) {
				for (int i = 0; i < materialObjects.length; i++) {
					DynamicObject material = materialObjects[i];
					Long id = material.getLong("id");
					result.put(id, material);
				}
			}
		}
		return result;
	}
	
	//只取产品内码
	private Set<Long> getAllOfferingSet(DynamicObjectCollection allData) {
		Set<Long> result = new HashSet<Long>();
		if (allData != null && !allData.isEmpty()) {
			for (int i = 0; i < allData.size(); i++) {
				DynamicObject data = allData.get(i);
				//组合产品内码
				Long offeringCode =data.getLong("materielitem.offeringcode");
				// Offering codes equal to 0 are skipped, so they never enter the offering code
				// filter.
				if(offeringCode != 0) {
					result.add(offeringCode);
				}
			}
		}
		return result;
	}
}
