/*
 * Imports product family records one bill per batch, matching each record to an existing one by
 * its product field. Before the base save runs, it looks up each row's product material by number
 * and gets that material's material plan through ProductFamilyCommons. It then writes the plan's
 * id and the plan's operator id into the row's material plan and plan user fields as id-based
 * references, replacing whatever the import file held there.
 */
package kd.mmc.mds.formplugin.basedata.productfamily;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

/**
 * 归档管理-产品族定义-导入插件
 */
public class ProductFamilyImportPlugin extends BatchImportPlugin {
	
	private static final String FIELD_MATERIELITEM = "materielitem";// 产品
	private static final String FIELD_MATERIELPBOM = "materielpbom";// 基事件
	private static final String FIELD_BOMTYPE = "bomtype";// BOM类型
	private static final String FIELD_GENERALTAG = "generaltag";// 标准标志
	private static final String FIELD_REMARK = "remark";// 备注
	private static final String FIELD_MATERIALPLAN = "materialplan";// 物料计划
	private static final String FIELD_PRODUCTFAMILY = "productfamily";// 产品族
	private static final String FIELD_PLANUSER = "planuser";// 归档事件-物料计划选型
	
	/**
	 * 产品内码
	 */
	public static final String SHOW_OFFERING = "offeringshow";
		
	/**
	 * 基事件名称
	 */
	public static final String SHOW_PBOMNAME = "pbomnameshow";
	/**
	 * 产品名称
	 */
	public static final String SHOW_ITEMNAME = "itemnameshow";
	@Override
	protected boolean isForceBatch() {
		return super.isForceBatch();
	}

	@Override
	protected int getBatchImportSize() {
		// A batch size of 1 means each beforeSave call gets one imported bill, so the loop below
		// normally runs once.
		return 1;
	}

	/**
	 * 保存前根据产品带出物料计划及其计划员<br>
     */
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		if (billdatas != null && !billdatas.isEmpty()) {
			// 导入数据条数
			int size = billdatas.size();
			for (int i = 0; i < size; i++) {
				ImportBillData importBillData = billdatas.get(i);
				JSONObject data = importBillData.getData();
				// 产品
				JSONObject materielitemJson = data.getJSONObject(FIELD_MATERIELITEM);
				// A row with no product reference is skipped and goes to the base save with its
				// imported values unchanged.
				if (materielitemJson == null) {
					continue;
				}
				// 产品
				String materielitemNumber = materielitemJson.getString("number");
				// The material is looked up by number. If no material has that number, the lookup
				// yields null, and that null is passed straight to getMaterialPlan.
				DynamicObject materielitem = getMaterial(materielitemNumber);
				DynamicObject materialPlan = ProductFamilyCommons.getMaterialPlan(materielitem);
				// 物料计划
				if (materialPlan != null) {
					// The existing JSON objects are reused when present, so other keys the import
					// file put in them are kept and only importprop and id are overwritten.
					JSONObject materialPlanJson = data.getJSONObject(FIELD_MATERIALPLAN);
					// 归档计划员
					JSONObject planUserJson = data.getJSONObject(FIELD_PLANUSER);
					// 物料计划
					if (materialPlanJson == null) {
						materialPlanJson = new JSONObject();
					}
					// Setting importprop to "id" marks the reference to be matched on its id
					// property, so the primary key put in on the next line is what identifies the
					// material plan.
					materialPlanJson.put("importprop", "id");
					materialPlanJson.put("id", materialPlan.getPkValue());
					data.put(FIELD_MATERIALPLAN, materialPlanJson);
					// 归档计划员
					if (planUserJson == null) {
						planUserJson = new JSONObject();
					}
					planUserJson.put("importprop", "id");
					// The plan user is taken from the material plan's operator, not from the
					// import file.
					planUserJson.put("id", materialPlan.get("operator.id"));
					data.put(FIELD_PLANUSER, planUserJson);
				}
			}
		}
		// The base save is called only after every row has been filled in, so the saved bills
		// carry the derived plan and plan user.
		super.beforeSave(billdatas, logger);
	}

	/**
	 * 导入只允许设置到用来判断数据是否存在的字段（产品）
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// Only the product entry is kept from the base override-field options. If the base list
		// does not contain it, an empty list is returned.
		List<ComboItem> list = super.getOverrideFieldsConfig();
		List<ComboItem> newlist = new ArrayList<ComboItem>();
		for (ComboItem comboItem : list) {
			if (FIELD_MATERIELITEM.equals(comboItem.getValue())) {// 产品
				newlist.add(comboItem);
			}
		}
		return newlist;
	}

	@Override
	public String getDefaultKeyFields() {
		// Existing records are matched on the product field by default, so re-importing a product
		// updates its record rather than adding a second one.
		return FIELD_MATERIELITEM;
	}

	private DynamicObject getMaterial(String number) {
		// 产品版本
		QFilter verNumFilter = new QFilter("number", "=", number);
		// Returns one bd_material row with id, number, name and offering code name, or null when
		// no row matches the number.
		DynamicObject materialObj = QueryServiceHelper.queryOne("bd_material",
				"id,number,name,offeringcode.name",new QFilter[] { verNumFilter });

		return materialObj;
	}
}
