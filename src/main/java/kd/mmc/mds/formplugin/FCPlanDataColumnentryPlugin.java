/*
 * Lays out plan-data bills as a fixed pool of quantity and receive columns used as dated time
 * buckets. The dateentity entry records each bucket as a pair of column key and target date.
 * Choosing a version (fcvrnnum) either loads the saved snapshot bill for that version, or derives
 * dates from the version's cycle type and periods, assigns them to free columns, then sorts,
 * captions and shows those columns. The add-column and delete-column operations open a calendar
 * dialog whose callback adds or removes buckets. Material rows and history quantities are cached
 * in per-thread maps built by buildCacheMaterial and buildCacheHisData, which must run before
 * setEntryLevel and setMaterialHisData read them. The plugin also fills defaults for production
 * org, plan scope and config ID, checks permission on import, save and submit, and turns a submit
 * of changed data into a save followed by a submit.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.FastPhotoUtils;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * Listens for after-F7 selection on the version field, for grid data binding on the detail entry,
 * and for before-F7 selection on configid and planscope; registerListener wires up all of these.
 */
public class FCPlanDataColumnentryPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
		EntryGridBindDataListener,BeforeF7SelectListener {

	/**
	 * Prefix that identifies quantity columns in the entity metadata: hiding matches it with
	 * contains, and allocation matches it with startsWith.
	 */
	private static String CO_QTY = "qty";

	/**
	 * Substring that marks receive columns; createReceiveLocation allocates these with
	 * deliverycolumn set to TRUE, and sortDateCompartTable captions them but keeps them hidden.
	 */
	private static String CO_RECEIVE = "receive";

	/**
	 * Number of past periods behind receive columns: the daily cycle steps back 4 days from
	 * yesterday, and the weekly cycle steps back (4 + 1) * 7 = 35 days from today.
	 */
	private static int CO_RECEIVECOUNT = 4;

	/**
	 * Entry that maps each used column key to the date it stands for; rebuilding, deleting,
	 * sorting and captioning columns all read it.
	 */
	private static String CO_DATEENTITY = "dateentity";

	/**
	 * Entity whose runtime metadata supplies the column keys for every form using this plugin; its
	 * bills are also searched by version as snapshots.
	 */
	private static String CO_MDS_PLANDATA = "mds_plandata";
	private static String CO_ENTRYENTITY = "entryentity";

	/**
	 * Fields of a dateentity row: the column key it occupies, its target date, its sequence, and
	 * whether it is a receive (delivery) column.
	 */
	private static String CO_FIELDKEY = "fieldkey";
	private static String CO_TARGETDATE = "targetdate";
	private static String CO_SEQ = "seq";
	private static String CO_DELIVERYCOLUMN = "deliverycolumn";

	/**
	 * Version fields: the switches treat cytype "0" as day, "1" as week and "3" as month, and a
	 * periods value of 0 is treated as 1.
	 */
	private static String CO_FCVRNNUM = "fcvrnnum";
	private static String CO_CYTYPE = "cytype";
	private static String CO_PERIODS = "periods";

	/**
	 * Modal calendar form; it returns op, starttime and endtime to closedCallBack.
	 */
	private static String CO_PLANDATACALENDAR = "mds_plandatacalendar";
	/**
	 * Operation keys; the add-column callback is tagged newcolumn, while the delete-column
	 * callback reuses delcolumn as its action id.
	 */
	private static String CO_ADDCOLUMN = "addcolumn";
	private static String CO_DELCOLUMN = "delcolumn";

	private static String CO_NEWCOLUMN = "newcolumn";
	/**
	 * Database route for the raw SQL that reads the material ids stored in the saved bill's entry
	 * table.
	 */
	private static DBRoute pur = new DBRoute("pur");

	/**
	 * Listed from qty150 down to qty1; every element contains "qty", so the filters in the summing
	 * loops pass all 150 and the summary also includes columns that are hidden.
	 */
	private static String[] qtycolumns = new String[] { "qty150", "qty149", "qty148", "qty147", "qty146", "qty145",
			"qty144", "qty143", "qty142", "qty141", "qty140", "qty139", "qty138", "qty137", "qty136", "qty135",
			"qty134", "qty133", "qty132", "qty131", "qty130", "qty129", "qty128", "qty127", "qty126", "qty125",
			"qty124", "qty123", "qty122", "qty121", "qty120", "qty119", "qty118", "qty117", "qty116", "qty115",
			"qty114", "qty113", "qty112", "qty111", "qty110", "qty109", "qty108", "qty107", "qty106", "qty105",
			"qty104", "qty103", "qty102", "qty101", "qty100", "qty99", "qty98", "qty97", "qty96", "qty95", "qty94",
			"qty93", "qty92", "qty91", "qty90", "qty89", "qty88", "qty87", "qty86", "qty85", "qty84", "qty83", "qty82",
			"qty81", "qty80", "qty79", "qty78", "qty77", "qty76", "qty75", "qty74", "qty73", "qty72", "qty71", "qty70",
			"qty69", "qty68", "qty67", "qty66", "qty65", "qty64", "qty63", "qty62", "qty61", "qty60", "qty59", "qty58",
			"qty57", "qty56", "qty55", "qty54", "qty53", "qty52", "qty51", "qty50", "qty49", "qty48", "qty47", "qty46",
			"qty45", "qty44", "qty43", "qty42", "qty41", "qty40", "qty39", "qty38", "qty37", "qty36", "qty35", "qty34",
			"qty33", "qty32", "qty31", "qty30", "qty29", "qty28", "qty27", "qty26", "qty25", "qty24", "qty23", "qty22",
			"qty21", "qty20", "qty19", "qty18", "qty17", "qty16", "qty15", "qty14", "qty13", "qty12", "qty11", "qty10",
			"qty9", "qty8", "qty7", "qty6", "qty5", "qty4", "qty3", "qty2", "qty1" };

	private static Log log = LogFactory.getLog(FCPlanDataColumnentryPlugin.class);
	/**
	 * Per-thread map holding "material" (material id to a unit object) and "materialnumber"
	 * (material number to the queried row). It is built only when empty, so afterBindData removes
	 * it first to force a build for the current bill, while propertyChanged reuses whatever is
	 * already cached.
	 */
	private static ThreadLocal<Map<String, Object>> nodeSpanListThreadLocal = new ThreadLocal<Map<String, Object>>();
	
	/**
	 * Per-thread history quantities keyed by history key; showHisData removes the map after
	 * writing the rows, and afterF7Select removes it before switching versions.
	 */
	private static ThreadLocal<Map<String, List<BigDecimal>>> nodeHisDataThreadLocal = new ThreadLocal<Map<String, List<BigDecimal>>>();
	
	private static ThreadLocal<List<EntityItem<?>>> itemSpanListThreadLocal = new ThreadLocal<List<EntityItem<?>>>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The version field drives afterF7Select, which rebuilds the buckets or loads a snapshot.
		BasedataEdit fcvrnnum = this.getView().getControl("fcvrnnum");
		fcvrnnum.addAfterF7SelectListener(this);
		EntryGrid entry = (EntryGrid)this.getControl(CO_ENTRYENTITY);
		entry.addDataBindListener(this);
		//配置ID
		BasedataEdit configId = (BasedataEdit)this.getControl("configid");
		// configid and planscope may be absent on some forms, so each is registered only when its
		// control exists; both route to beforeF7Select to narrow their lists.
		if(configId != null) {
			configId.addBeforeF7SelectListener(this);
		}
		//规划范围
		BasedataEdit planscope = (BasedataEdit)this.getControl("planscope");
		if(planscope != null) {
			planscope.addBeforeF7SelectListener(this);
		}
	}
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		
		// Resolves the org for the permission check: the org field when it is set, otherwise the
		// request's current org. If org is set but is not a DynamicObject, orgid stays 0 and the
		// number lookup is skipped.
		Object org = this.getModel().getValue("org");
		long orgid = 0;
		String orgNumber = "";
		log.info("FCPlanDataColumnentryPlugin afterImportData org:" + org);
		if (org == null) {
			log.info("FCPlanDataColumnentryPlugin:org==null");
			log.info("RequestContext.get().getOrgId()):'" + RequestContext.get().getOrgId() + "'");
			orgid = RequestContext.get().getOrgId();
		} else {
			if (org instanceof DynamicObject) {
				orgid = ((DynamicObject) org).getLong("id");
			}
		}
		if (orgid > 0) {
			DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
			if (bos_org != null) {
				orgNumber = bos_org.getString("number");
			}
		}
		String fromid = ((BillView) this.getView()).getEntityId();// 当前表单的标识
		// Only a result of 1 lets the imported row through; any other result cancels it with a
		// message naming the org number, which is empty when no org was found.
		int checkPermission = PermissionServiceHelper.checkPermission(
				Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(orgid), "mds", fromid,
				"47150e89000000ac");
		if (checkPermission != 1) {
			e.setCancel(true);// 阻止业务对象下面的后续操作
			List<String> msg = new ArrayList<String>(16);
			String errMsg = ResManager.loadKDString("在组织编码='%s'时，无该单据的操作权限，请切换到有权限的组织进行操作。",
					"FCPlanDataColumnentryPlugin_5", "mmc-mds-formplugin");
			msg.add(String.format(errMsg, orgNumber));
			e.setCancelMessages(0, 0, msg);
		}
		// These defaults run whether or not the import was cancelled above, because there is no
		// return.
		this.setDefaultPlanScope();
		//如果物料存在默认配置ID，默认配置ID
		FCPlanDataHelper.setMaterialDefaultConfig(this.getView());
	}
	
	private void setDefaultPlanScope() {
		String fromid = ((BillView) this.getView()).getEntityId();// 当前表单的标识
		// Applies only to the three entity ids listed. Each detail row that has a production org
		// but no plan scope receives that org's default plan scope.
		if("mds_mdsplandata".equals(fromid) || "mds_mdsplandatamulti".equals(fromid) || "mds_dpsplandata".equals(fromid)) {
			DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
			int rowIndex = 0;
			for (DynamicObject dyn : detailentry) {
				DynamicObject planscope = dyn.getDynamicObject("planscope");
				if(planscope == null) {
					DynamicObject prodorg = dyn.getDynamicObject("prodorg");
					if(prodorg != null) {
						// rowIndex counts along with the loop, so setValue writes to the same row
						// that dyn represents.
						Long defaultPlanScopeId = FCPlanDataHelper.getDefaultPlanScopeId(dyn.getLong("prodorg.id"));
						this.getModel().setValue("planscope", defaultPlanScopeId, rowIndex); //规划范围
					}
				}
				rowIndex++;
			}
		}
	}

	/**
	 * propertychanged事件，在物料字段赋值时，自动填充单据分录中的单位和分支产品线
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The branches are exclusive and tested in order: material, prodorg, any name containing
		// "qty", then any other field on mds_mdsplandata except the version.
		String fromid = ((BillView) this.getView()).getFormId();// 当前表单的标识
		IDataEntityProperty prop = e.getProperty();// 当前发生变化的属性
		if ("material".equals(prop.getName())) {
			// Fills the per-thread material cache only when it is absent; its ids come from the
			// saved bill's stored entry rows, and setEntryLevel reads it later.
			QFilter[] qfilters = buildCacheMaterialFilter();
			buildCacheMaterial(qfilters);

			// Only the first change in the change set is handled.
			ChangeData data = e.getChangeSet()[0];
			DynamicObject newobj = (DynamicObject) data.getNewValue();
			// A new material clears the row and then refills its unit and product-line levels; a
			// cleared material only clears the row.
			if (newobj != null) {
				setMaterialLevel(newobj, data);
			} else {
				clearDynamicObjectEntryData(data.getDataEntity());
			}
			this.getView().updateView(CO_ENTRYENTITY, data.getRowIndex());
			//物料改变配置ID失效
			this.getModel().setValue("configid", null, data.getRowIndex());
			//物料改变规划范围ID失效
			this.getModel().setValue("planscope", null, data.getRowIndex());
		} else if("prodorg".equals(prop.getName())) {
			//供应生产组织变，规划范围ID失效,不管是否一样都要重新赋值
			ChangeData data = e.getChangeSet()[0];
			// Any production-org change, even to the same value, clears plan scope;
			// setDefaultPlanScope or the user then refills it.
			this.getModel().setValue("planscope", null, data.getRowIndex());
		} else if (prop.getName().indexOf("qty") >= 0) {
			ChangeData data = e.getChangeSet()[0];
			// Recomputes the row total from all 150 quantity columns through the model.
			this.getModel().setValue("summary", countEntrySummary(data.getRowIndex()), data.getRowIndex());
		} else if ("mds_mdsplandata".equals(fromid) && !"fcvrnnum".equals(prop.getName())) {
			ChangeData data = e.getChangeSet()[0];
			int rowIndex = data.getRowIndex();
			// 发生变化为分录行
			if (rowIndex > -1) {
				this.getModel().setValue("entrymodifier", RequestContext.get().getUserId(), data.getRowIndex());
				this.getModel().setValue("editdate", new Date());
			}
		}
	}

	/**
	 * Writes straight to the row object instead of going through the model. It clears level0 to
	 * level4 and qty1 to qty150, matching the level range and column pool used elsewhere.
	 */
	private void clearDynamicObjectEntryData(DynamicObject entryObj) {

		entryObj.set("baseunit", null);
		entryObj.set("prodorg", null);
		entryObj.set("plangp", null);
		entryObj.set("remark", null);
		entryObj.set("summary", null);

		for (int n = 0; n < 5; n++) {
			entryObj.set("level" + n, null);
		}
		for (int n = 1; n <= 150; n++) {
			entryObj.set("qty" + n, null);
		}
	}

	private BigDecimal countEntrySummary(int index) {
		// Sums the row's 150 quantity columns read through the model; for example, qty1 = 2, qty5
		// = 3 and all others 0 give 5.
		BigDecimal summary = BigDecimal.ZERO;
		for (String item : qtycolumns) {
			if (item.indexOf("qty") >= 0) {
				BigDecimal value = (BigDecimal) this.getModel().getValue(item, index);
				summary = summary.add(value);
			}
		}
		return summary;
	}

	private BigDecimal countDynamicSummary(DynamicObject obj) {
		// Same sum, read directly from the row object; setSummaryQty uses it for bulk refreshes
		// where no row index is at hand.
		BigDecimal summary = BigDecimal.ZERO;
		for (String item : qtycolumns) {
			if (item.indexOf("qty") >= 0) {
				BigDecimal value = obj.getBigDecimal(item);
				summary = summary.add(value);
			}
		}
		return summary;
	}

	/**
	 * @description：根据物料id 查询出 number、id、建议单位
	 */
	private Map<String, Object> queryMaterialInfo(Long mid) {

		// Returns the same two-map shape that buildCacheMaterial caches, but for a single material
		// id. "material" maps the id to a unit object, and "materialnumber" maps the number to the
		// queried row.
		Map<String, Object> valueMap = new HashMap<String, Object>();

		Map<Long, DynamicObject> materialMap = new HashMap<Long, DynamicObject>();
		Map<String, DynamicObject> materialNumMap = new HashMap<String, DynamicObject>();

		QFilter qfilter = new QFilter("id", "=", mid);

		DynamicObject dynobj = QueryServiceHelper.queryOne("bd_material", "id,number,baseunit.id,baseunit.name,"
				+ "offeringcode.number,offeringcode.group,offeringcode.name", new QFilter[] { qfilter });

		String number = dynobj.getString("number");

		Long materialid = dynobj.getLong("id");
		Long baseunitid = dynobj.getLong("baseunit.id");
		String baseunitname = dynobj.getString("baseunit.name");

		// The unit object is built in memory from the query's base unit id and name rather than
		// loaded.
		DynamicObject tmpObj = ORM.create().newDynamicObject("bd_measureunits");
		tmpObj.set("id", baseunitid);
		tmpObj.set("name", baseunitname);

		materialNumMap.put(number, dynobj);

		materialMap.put(materialid, tmpObj);

		valueMap.put("material", materialMap);

		valueMap.put("materialnumber", materialNumMap);

		return valueMap;
	}

	/**
	 * Clears the row first so that values from the previous material do not remain, then sets the
	 * base unit and product-line levels through the model so the view sees them.
	 */
	private void setMaterialLevel(DynamicObject material, ChangeData data) {

		// 清除分录行信息
		clearDynamicObjectEntryData(data.getDataEntity());

		Map<String, Object> mapObj = queryMaterialInfo(material.getLong("id"));
		// Keyed by the material's pk, which is the same id the query was filtered on.
		DynamicObject baseunit = ((Map<Long, DynamicObject>) mapObj.get("material"))
				.get(material.getPkValue());

		this.getModel().setValue("baseunit", baseunit, data.getRowIndex());

		String number = material.getString("number");

		Map<String, DynamicObject> materialMap = new HashMap<String, DynamicObject>();

		DynamicObject materialrs = ((Map<String, DynamicObject>) mapObj.get("materialnumber"))
				.get(number);

		materialMap.put(number, materialrs);
		// 处理物料 load 分支产品线
		Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);

		Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));

		// Stack elements are read from index 0 while the level number counts down from size - 1. A
		// 3-element stack fills level2, level1 and level0. With 7 elements, indexes 6 and 5 are
		// skipped by the index < 5 check, so only the last five fill level4 to level0.
		if (stack != null) {
			int rowsIn = 0;

			int index = stack.size() - 1;
			while (stack != null && stack.size() > rowsIn) {
				String level = stack.get(rowsIn);
				log.info("需求计划查询Officing层级" + level);
				if (index < 5)
					this.getModel().setValue("level" + index, level, data.getRowIndex());
				rowsIn++;
				index--;
			}
		}
	}

	/**
	 * 针对需求计划的分支产品线赋值
	 * 
	 * @param entry
	 */
	private void setEntryLevel(DynamicObject entry) {
		// Same level mapping as setMaterialLevel, but written straight into the row; the material
		// row is read from the per-thread cache, so buildCacheMaterial must have run for this bill
		// first.
		DynamicObject material = entry.getDynamicObject("material");
		if (material == null) {
			return;
		}
		String number = material.getString("number");

		Map<String, DynamicObject> materialMap = new HashMap<String, DynamicObject>();

		// Looks up the cached query row by material number; the cache holds only materials found
		// in the saved bill's stored entry.
		DynamicObject materialrs = ((Map<String, DynamicObject>) nodeSpanListThreadLocal.get()
				.get("materialnumber")).get(number);

		materialMap.put(number, materialrs);
		// 处理物料 load 分支产品线
		Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);
		Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));

		if (stack != null) {
			int rowsIn = 0;

			int index = stack.size() - 1;
			while (stack != null && stack.size() > rowsIn) {
				String level = stack.get(rowsIn);
				log.info("需求计划查询Officing层级" + level);
				if (index < 5)
					entry.set("level" + index, level);
				rowsIn++;
				index--;
			}
		}

	}

	/**
	 * 计算合计的数量
	 * 
	 * @param entry
	 */
	private void setSummaryQty(DynamicObject entry) {
		// Direct write without a model event; used for bulk refreshes after binding and after
		// deleting columns.
		entry.set("summary", countDynamicSummary(entry));
	}

	private void buildCacheMaterial(QFilter[] qfilter) {
		// Runs in a new transaction scope. The query happens only when the thread has no cache
		// yet, so a stale map must be removed before calling this.
		try (TXHandle txHandle = TX.requiresNew();) {
			log.info("mds_plandata开始缓存 nodeSpanListThreadLocal....");
			if (nodeSpanListThreadLocal.get() == null) {

				DynamicObjectCollection colls = QueryServiceHelper.query("bd_material", "id,number,baseunit.id,baseunit.name,"
						+ "offeringcode.number,offeringcode.group,offeringcode.name", qfilter);

				Map<String, Object> valueMap = new HashMap<String, Object>();

				Map<Long, Object> materialMap = new HashMap<Long, Object>();
				Map<String, Object> materialNumMap = new HashMap<String, Object>();

				// When two rows share a number or an id, the later row replaces the earlier entry.
				for (DynamicObject obj : colls) {

					String number = obj.getString("number");

					Long materialid = obj.getLong("id");
					Long baseunitid = obj.getLong("baseunit.id");
					String baseunitname = obj.getString("baseunit.name");

					DynamicObject tmpObj = createobj();
					tmpObj.set("id", baseunitid);
					tmpObj.set("name", baseunitname);

					materialNumMap.put(number, obj);

					materialMap.put(materialid, tmpObj);
				}
				valueMap.put("material", materialMap);
				valueMap.put("materialnumber", materialNumMap);
				nodeSpanListThreadLocal.set(valueMap);
			}
			log.info("mds_plandata开始缓存 nodeSpanListThreadLocal....");
		}
	}

	private DynamicObject createobj() {
		return ORM.create().newDynamicObject("bd_measureunits");
	}

	private QFilter[] buildCacheMaterialFilter() {

		Set<Object> idSet = new HashSet<Object>();

		log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载....");

		// Only a saved bill (one with a pk) contributes ids, read from the stored entry table;
		// rows that have not been saved yet are not part of the filter.
		if (this.getModel().getDataEntity() != null && this.getModel().getDataEntity().getPkValue() != null) {
			Long pk = this.getModel().getDataEntity().getLong("id");

			String materialidsql = "select fmaterialid from t_mds_fcdatatsentry where fid = ?";

			DataSet ds = DB.queryDataSet("queryFcData", pur, materialidsql, new Object[] { pk });
			Iterator<Row> iteratorfc = ds.iterator();

			try {
				while (iteratorfc.hasNext()) {
					Row row = iteratorfc.next();
					Long materialid = row.getLong("fmaterialid");
					idSet.add(materialid);
				}
			} finally {
				ds.close();
			}
		}

		log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载完毕  长度 ...." + idSet.size());
		// An empty id set gets a single placeholder id so that the "in" filter always has at least
		// one value.
		if (idSet.size() == 0) {
			idSet.add(new Long(999999999l));
		}
		QFilter filter = new QFilter("id", "in", idSet);

		return new QFilter[] { filter };
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// New bills hide the modify button; afterBindData and the submit handling set its
		// visibility from the bill status later.
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });
	}

	/**
	 * 操作完成后：增删列时显示日历，修改、提交与快照设置的后续处理
	 * 
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operatekey = source.getOperateKey();
		// Both column operations open the same calendar form modally; only the callback action id
		// differs, and closedCallBack uses it to decide between adding and removing columns.
		if (CO_ADDCOLUMN.equals(operatekey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(CO_PLANDATACALENDAR);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_NEWCOLUMN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
		if (CO_DELCOLUMN.equals(operatekey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(CO_PLANDATACALENDAR);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_DELCOLUMN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}

		// For modify on a bill in status C, the status goes back to A, the bill is saved directly,
		// the fcvrnopen custom parameter is dropped and the view refreshes. The version status
		// sync below runs whatever the status was.
		if (StringUtils.equals("modify", operatekey)) {
			DynamicObject dynamicObject = this.getModel().getDataEntity(true);
			String billstatus = dynamicObject.getString("billstatus");
			if (StringUtils.equals(billstatus, "C")) {
				dynamicObject.set("billstatus", "A");
				SaveServiceHelper.update(dynamicObject);
				this.getView().getFormShowParameter().getCustomParams().remove("fcvrnopen");
				this.getView().invokeOperation("refresh");
			}
			// Passes the version number to the helper that syncs plan data status.
			PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
		}

		// After submit, status C makes the modify button visible.
		if (StringUtils.equals("submit", operatekey)) {
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			String billstatus = dynamicObject.getString("billstatus");
			if (StringUtils.equals(billstatus, "C")) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_modify" });
			}
		}

		// Opens the snapshot settings form with the current form id, the version pk when a version
		// is chosen, and edit mode; its result comes back to closedCallBack under "fastphotoset".
		if (StringUtils.equals("fastphotoset", operatekey)) {
			FormShowParameter form = new FormShowParameter();
			form.setFormId("mds_fastphotoset");
			form.getOpenStyle().setShowType(ShowType.Modal);
			form.setCloseCallBack(new CloseCallBack(this, "fastphotoset"));
			BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
			form.setCustomParam("entityNumber", bsp.getFormId());

			DynamicObject fcvrnnum = (DynamicObject) this.getModel().getValue("fcvrnnum");
			if (fcvrnnum != null) {
				form.setCustomParam("fcvrnnumId", (Long) fcvrnnum.getPkValue());
			}

			form.setCustomParam("openType", "edit");
			this.getView().showForm(form);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closed) {
		String actionid = closed.getActionId();
		if ("fastphotoset".equals(actionid)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
			// A missing result or op does nothing; only op 1 runs a snapshot.
			if (csettings == null || csettings.get("op") == null) {
				return;
			}
			Integer action = (Integer) csettings.get("op");

			switch (action) {
			case 1:
				runfp(csettings, this.getView());
				break;
			default:
				break;
			}
		} else {

			// The column callbacks need the version's cycle type and weekday; with no version
			// chosen they return without changes.
			String cycle = null;
			String dayOfWeek = "Mon";
			DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject("fcvrnnum");
			if (cvrnnum == null) {
				return;
			}
			cycle = cvrnnum.getString("cytype");
			dayOfWeek = cvrnnum.getString("dayofweek");
			
			// Adding expands start..end into a list of dates, filters it by cycle through
			// getDetailDate (weekly and monthly keep only the offset dates), then allocates free
			// columns.
			if (CO_NEWCOLUMN.equals(actionid)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
				if (csettings != null) {
					String operate = (String) csettings.get("op");
					if (operate.equals("ok")) {
						Date start = (Date) csettings.get("starttime");
						Date end = (Date) csettings.get("endtime");
						List<Date> betweendates = DateUtil.getBetweenDates(start, end);
						betweendates = getDetailDate(betweendates, cycle, dayOfWeek);
						distributionLocation(betweendates, false, false);
					}
				}
			} else if (CO_DELCOLUMN.equals(actionid)) {
				// Deleting passes the whole unfiltered range, because only dates that equal an
				// existing targetdate row are removed.
				@SuppressWarnings("unchecked")
				Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
				if (csettings != null) {
					String operate = (String) csettings.get("op");
					if (operate.equals("ok")) {
						// 清除相关节点信息
						Date start = (Date) csettings.get("starttime");
						Date end = (Date) csettings.get("endtime");
						List<Date> betweendates = DateUtil.getBetweenDates(start, end);
						distributionLocation(betweendates, true, false);
					}
				}
			}
		
			
		}

	}

	/**
	 * A runningtype of "0" runs the snapshot at once; any other value creates a job and a schedule
	 * plan and enables the schedule. The method always returns null, and the success notice
	 * appears only when a view is passed.
	 */
	private String runfp(Map<String, Object> csetting, IFormView formView) {
		String runningType = (String) csetting.get("runningtype");
		if ("0".equals(runningType)) {
			FastPhotoUtils.runFastPhotoImediatly(csetting);
		} else {
			String jobId = FastPhotoUtils.createJob(csetting);
			String scheduleId = FastPhotoUtils.createPlan(jobId, csetting);
			ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
			scheduleManager.enableSchedule(scheduleId);
		}

		if (formView != null) {
			formView.showSuccessNotification(ResManager.loadKDString("快照任务分发成功。", "FCPlanDataColumnentryPlugin_0",
					"mmc-mds-formplugin"));
		}
		return null;
	}

	public void createNewData(BizDataEventArgs e) {
		// Hides every quantity and receive column for a new bill; sortDateCompartTable shows again
		// only the columns listed in dateentity.
		hideAllQtyColumn();
	}

	@SuppressWarnings("unchecked")
	private List<EntityItem<?>> getMetaCategoryField() {
		try {
			// Reads the runtime metadata of mds_plandata whatever the current form is, so column
			// keys always come from that entity. Any failure here becomes a business exception
			// with a localized message.
			String entityId = MetadataDao.getIdByNumber(CO_MDS_PLANDATA, MetaCategory.Entity);// 表单实体编号
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			return entityMetadata.getItems();

		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadKDString("该实体对象的元数据已经失效或者弃用,系统读取该元数据失败", "FCPlanDataColumnentryPlugin_1", "mmc-mds-formplugin"));
		}
	}

	/**
	 * 将所有时间段设置为不可见
	 */
	private void hideAllQtyColumn() {
		// Matches with contains, so hisqty fields are hidden as well; showHisData makes them
		// visible again on the forecast form.
		List<EntityItem<?>> items = getMetaCategoryField();
		for (EntityItem<?> item : items) {
			String key = item.getKey();
			if (key.contains(CO_QTY)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { key });
			}
			if (key.contains(CO_RECEIVE)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { key });
			}
		}
	}

	/**
	 * 带出保存快照数据
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		if (event.getSource() instanceof MaterielEdit) {
		}
		// Only the version field is registered for after-F7; without a version chosen, nothing
		// changes.
		DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
		if (cvrnnum == null) {
			return;
		}
		// History values are tied to the version, so the cached map is dropped before switching.
		nodeHisDataThreadLocal.remove();
		// billno copies the version number; clearing the changed flag for billno keeps this copy
		// from counting as a user edit.
		this.getModel().getDataEntity().set("billno", cvrnnum.getString("number"));
		int ordinal = this.getModel().getProperty("billno").getOrdinal();
		this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
		
		QFilter filter = new QFilter("fcvrnnum", "=", cvrnnum.getPkValue());
		QFilter[] filters = new QFilter[] { filter };

		// Old date buckets are removed first on every path.
		this.getModel().deleteEntryData(CO_DATEENTITY);

		DynamicObjectCollection colls = QueryServiceHelper.query("mds_plandata", "id", filters);// 获取快照数据

		// When a snapshot bill exists for the version and the view is a BillView, the view loads
		// that bill and returns, and its own binding rebuilds the columns. With no snapshot, the
		// detail rows are cleared and dates come from the version settings.
		if (colls.size() > 0) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(colls.get(0).getLong("id"), "mds_plandata"); // 加载快照数据
			if (this.getView() instanceof BillView) {
				((BillView) this.getView()).load(obj.getPkValue());
				this.getView().updateView(CO_ENTRYENTITY);
				return;
			}
		} else {
			//如果不存在快照数据的话
			this.refreshHeadAndEntry();
		}

		// Auto mode also allocates receive columns; distributionLocation itself re-sorts the
		// columns and shows history.
		List<Date> dates = getDateByVersionInfo();
		distributionLocation(dates, false, true);
		showHisData();
	}
	/**
	 * 如果不带出快照数据的话
	 */
	
	private void refreshHeadAndEntry() {
		// Only the detail entry's rows are deleted; header values are left as they are.
		this.getModel().deleteEntryData(CO_ENTRYENTITY);
	}

	/**
	 * 删除列
	 * 
	 * @param dates
	 */
	private void delDistributionLocation(List<Date> dates) {
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		DynamicObjectCollection collfields = this.getModel().getEntryEntity(CO_ENTRYENTITY);
		List<Integer> resultInt = new ArrayList<Integer>();
		List<String> delfield = new ArrayList<String>();

		// A date is matched with compareTo, so it must equal the stored targetdate down to the
		// time of day; each match records both the row index and its column key.
		for (Date date : dates) {
			for (int n = 0; n < colls.size(); n++) {
				Date targetdate = colls.get(n).getDate(CO_TARGETDATE);// 目标日期
				String fieldkey = colls.get(n).getString(CO_FIELDKEY);// 列主键Key
				if (date.compareTo(targetdate) == 0) {
					resultInt.add(n);
					delfield.add(fieldkey);
				}
			}
		}
		// 清除表体中数量
		for (String key : delfield) {
			// Every detail row has each deleted column zeroed and its summary recomputed, so the
			// final summary excludes all deleted columns.
			for (DynamicObject obj : collfields) {
				obj.set(key, BigDecimal.ZERO);
				// 同时刷新总数量
				setSummaryQty(obj);
			}
		}
		// Row indexes are collected in the order of the requested dates and then removed in one
		// call.
		int[] resultTmp = resultInt.stream().mapToInt(Integer::valueOf).toArray();
		this.getModel().deleteEntryRows(CO_DATEENTITY, resultTmp);
		this.getView().updateView(CO_ENTRYENTITY);
	}

	/**
	 * 计算给定日期中尚未设置的时间段，并分配到空闲的数量列
	 * 
	 * @param dates
	 */
	private void updateDistributionLocation(List<Date> dates) {
		// Free columns are metadata keys starting with "qty" minus those already used in
		// dateentity; "hisqty" does not start with "qty", so history fields are never allocated.
		List<EntityItem<?>> items = getMetaCategoryField();
		List<String> metaQtyField = new ArrayList<String>();
		Map<Date, Object[]> dateEntityMap = new HashMap<Date, Object[]>();
		List<Date> resultDate = new ArrayList<Date>();

		for (EntityItem<?> item : items) {
			String key = item.getKey();
			if (key.startsWith(CO_QTY)) {
				metaQtyField.add(key);
			}
		}

		// 获取基础套件数据即可 不需要 加载单据数据
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		// Existing buckets are keyed by targetdate, so a requested date already present is skipped
		// rather than given a second column.
		for (DynamicObject obj : colls) {
			String fieldkey = obj.getString(CO_FIELDKEY);
			Date targetdate = obj.getDate(CO_TARGETDATE);
			Integer seq = obj.getInt(CO_SEQ);
			Object[] value = { fieldkey, seq };
			dateEntityMap.put(targetdate, value);
			metaQtyField.remove(fieldkey);
		}

		// Sorts the caller's list in place, earliest date first, so earlier dates take columns
		// first.
		Collections.sort(dates, new Comparator<Date>() {
			public int compare(Date o1, Date o2) {
				return o1.compareTo(o2);
			}
		});

		for (Date date : dates) {
			if (dateEntityMap.containsKey(date) == false) {
				resultDate.add(date);
			}
		}
		TableValueSetter vs = new TableValueSetter();
		int row = 0;
		for (Date date : resultDate) {
			// Each new date takes the first remaining key in metadata order; once the free keys
			// run out, the remaining dates get no column.
			if (metaQtyField.isEmpty()) { // 空闲数量列已用完
				break;
			}
			String fieldkey = metaQtyField.get(0);
			vs.set(CO_FIELDKEY, fieldkey, row);
			vs.set(CO_TARGETDATE, date, row);
			vs.set(CO_DELIVERYCOLUMN, Boolean.FALSE, row);
			metaQtyField.remove(fieldkey);
			row++;
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY, vs);
	}

	private void createReceiveLocation() {
		// Requires a version on the bill. The daily cycle takes dates between five days ago and
		// yesterday; the weekly cycle takes each week start from 35 days ago. Other cycle types,
		// including month, leave the list empty, so no receive columns are added.
		String cycle = this.getModel().getDataEntity().getDynamicObject("fcvrnnum").getString("cytype");
		int preday = 0;
		List<Date> listdate = new ArrayList<Date>();
		if ("0".equals(cycle)) { // 日业务
			// 起始时间 使用当前时间 加-4 结束时间 使用前一天 结束时间
			preday = CO_RECEIVECOUNT * -1;

			Calendar startcal = Calendar.getInstance();
			startcal.add(Calendar.DAY_OF_YEAR, -1);
			Date endtime = startcal.getTime();

			startcal.add(Calendar.DAY_OF_YEAR, preday);
			Date starttime = startcal.getTime();

			listdate = DateUtil.getBetweenDates(starttime, endtime);

		} else if ("1".equals(cycle)) { // 周业务
			preday = (CO_RECEIVECOUNT + 1) * -7;

			Calendar startcal = Calendar.getInstance();
			Date endtime = startcal.getTime();

			startcal.add(Calendar.DAY_OF_YEAR, preday);
			Date starttime = startcal.getTime();

			List<Map<String, Object>> historyDate = DateUtil.getBetweenWeeks(starttime, endtime);

			for (Map<String, Object> map : historyDate) {
				Date startdate = (Date) map.get("startDate");
				Date currWeekMondy = DateUtil.findMondayCurrentWeek(endtime);
				// Leaves out the week that contains today, so only completed weeks get receive
				// columns.
				if (currWeekMondy.compareTo(startdate) != 0) {
					listdate.add(startdate);
				}
			}

		}

		// 正常处理
		List<EntityItem<?>> items = getMetaCategoryField();
		List<String> metaQtyField = new ArrayList<String>();
		Map<Date, Object[]> dateEntityMap = new HashMap<Date, Object[]>();
		List<Date> resultDate = new ArrayList<Date>();

		for (EntityItem<?> item : items) {
			String key = item.getKey();
			// Receive keys are matched with contains, whereas quantity allocation uses startsWith.
			if (key.contains(CO_RECEIVE)) {
				metaQtyField.add(key);
			}
		}
		// 获取基础套件数据即可 不需要 加载单据数据
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		for (DynamicObject obj : colls) {
			String fieldkey = obj.getString(CO_FIELDKEY);
			Date targetdate = obj.getDate(CO_TARGETDATE);
			Integer seq = obj.getInt(CO_SEQ);
			Object[] value = { fieldkey, seq };
			dateEntityMap.put(targetdate, value);
			metaQtyField.remove(fieldkey);
		}

		Collections.sort(listdate, new Comparator<Date>() {
			public int compare(Date o1, Date o2) {
				return o1.compareTo(o2);
			}
		});

		for (Date date : listdate) {
			if (dateEntityMap.containsKey(date) == false) {
				resultDate.add(date);
			}
		}

		TableValueSetter vs = new TableValueSetter();
		int row = 0;
		for (Date date : resultDate) {
			// Same allocation as for quantity columns, but each row is marked as a delivery
			// column, and dates without a free key are passed over instead of ending the loop.
			if (metaQtyField.size() > 0) {
				String fieldkey = metaQtyField.get(0);
				vs.set(CO_FIELDKEY, fieldkey, row);
				vs.set(CO_TARGETDATE, date, row);
				vs.set(CO_DELIVERYCOLUMN, Boolean.TRUE, row);
				metaQtyField.remove(fieldkey);
				row++;
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY, vs);
	}

	/**
	 * 将查询出的dates 按照顺序排列
	 * 
	 * @param dates
	 */
	private void distributionLocation(List<Date> dates, boolean isDel, boolean isAuto) {
		// After an add or a delete, updateCache syncs the model, then the columns are re-sorted
		// and re-captioned and history is shown again; isAuto only matters when adding.
		if (isDel) {
			delDistributionLocation(dates);
		} else {
			updateDistributionLocation(dates);
			if (isAuto) {
				// 读取选择的周期
				createReceiveLocation();
			}
		}
		((AbstractFormDataModel) this.getModel()).updateCache();
		sortDateCompartTable();
		showHisData(); // 显示历史数据

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		String fromid = ((BillView) this.getView()).getEntityId();// 当前表单的标识

		FormOperate operate = (FormOperate) args.getSource();
		// Save and submit on these two entities require a version. A detail row without a
		// production org takes the version's default org; if the version has none, the operation
		// is cancelled at the first such row.
		if (("mds_mdsplandata".equals(fromid) || "mds_dpsplandata".equals(fromid))
				&& ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey()))) {

			DynamicObject version = (DynamicObject) this.getModel().getValue("fcvrnnum");
			if (version == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“版本号”为空，请给其赋值。",
						"FCPlanDataColumnentryPlugin_4", "mmc-mds-formplugin"));
				args.setCancel(true);
				return;
			}

			DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
			if (detailentry == null) {
				return;
			}

			Iterator<DynamicObject> detailentryIts = detailentry.iterator();
			int rowIndex = 0;

			while (detailentryIts.hasNext()) {
				DynamicObject dyn = detailentryIts.next();
				if (version.get("defaultorg") != null && dyn.get("prodorg") == null) {
					this.getModel().setValue("prodorg", version.getLong("defaultorg.id"), rowIndex);
				} else if (dyn.get("prodorg") == null) {
					this.getView().showTipNotification(ResManager.loadKDString("需求明细中存在“供应组织”为空，请给其赋值。",
							"FCPlanDataColumnentryPlugin_2", "mmc-mds-formplugin"));
					args.setCancel(true);
					return;
				}
				rowIndex++;
			}
			//规划范围在保存前统一赋值
			this.setDefaultPlanScope();
		} else if ("modify".equals(operate.getOperateKey())) {
			// Modify is refused for status B.
			String billstatus = String.valueOf(this.getModel().getValue("billstatus"));
			if (StringUtils.equals(billstatus, "B")) { // 已提交不能进行修改操作
				this.getView().showTipNotification(ResManager.loadKDString("已提交不能进行修改操作。",
						"FCPlanDataColumnentryPlugin_3", "mmc-mds-formplugin"));
				args.setCancel(true);
			}
		}

		// A submit with unsaved changes is rerouted through afterSubmit.
		if ("submit".equals(operate.getOperateKey())) {
			afterSubmit(args);
		}
		//保存时如果物料存在默认配置ID，默认配置ID
		if("save".equals(operate.getOperateKey())) {
			FCPlanDataHelper.setMaterialDefaultConfig(this.getView());
		}
		
		

		if ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
			// Permission is checked against the request's current org; only a result of 1 lets
			// save or submit go ahead, and any other result cancels with a tip naming that org's
			// number.
			int checkPermission = PermissionServiceHelper.checkPermission(
					Long.valueOf(RequestContext.get().getCurrUserId()),
					Long.valueOf(RequestContext.get().getOrgId()), "mds", fromid, "47150e89000000ac");
			if (checkPermission != 1) {
				args.setCancel(true);// 阻止业务对象下面的后续操作
				String orgNumber = "";
				DynamicObject bos_org = BusinessDataServiceHelper
						.loadSingleFromCache(RequestContext.get().getOrgId(), "bos_org");
				if (bos_org != null) {
					orgNumber = bos_org.getString("number");
				}
				String errMsg = ResManager.loadKDString("在组织编码='%s'时，无该单据的操作权限，请切换到有权限的组织进行操作。",
						"FCPlanDataColumnentryPlugin_5", "mmc-mds-formplugin");
				this.getView().showTipNotification(String.format(errMsg, orgNumber));
			}
		}
	}

	/**
	 * 提交按钮的逻辑为先保存按钮操作，然后调用保存成功后的提交
	 * 
	 * @param args
	 */
	private void afterSubmit(BeforeDoOperationEventArgs args) {
		// When the model has unsaved changes, the current submit is cancelled and a save runs; if
		// the save succeeds, a new submit runs with ignoreValidation = true. With no changes, the
		// original submit continues. The nested submit passes through beforeDoOperation again, and
		// afterSubmit reroutes only while the model reports changes.
		if (this.getModel().getDataChanged()) {
			OperationResult result = this.getView().invokeOperation("save");
			if (result.isSuccess() == false) {
				args.setCancel(true);
			} else {
				args.setCancel(true);
				OperateOption saveOption = OperateOption.create();
				saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
				this.getView().invokeOperation("submit", saveOption);
			}
		}
	}

	/**
	 * 列按日期排序
	 */
	private void sortDateCompartTable() {
		// Hides every quantity-like column and sorts the dateentity rows in place by targetdate.
		// It then renders the grid order as the fixed columns followed by the date columns and
		// captions each one with its yyyy-MM-dd date. Receive columns get captions but stay
		// hidden.
		this.hideAllQtyColumn();
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		Collections.sort(colls, new Comparator<DynamicObject>() {
			public int compare(DynamicObject obj1, DynamicObject obj2) {
				Date o1 = obj1.getDate(CO_TARGETDATE);
				Date o2 = obj2.getDate(CO_TARGETDATE);
				return o1.compareTo(o2);
			}
		});

		List<GridConfigurationRow> coltype = new ArrayList<GridConfigurationRow>();
		coltype.addAll(PlanDataToFcDataTranUtil.getFixColumn(getView().getFormShowParameter().getFormId()));

		for (DynamicObject obj : colls) {
			GridConfigurationRow gridrow = new GridConfigurationRow();
			gridrow.setFieldKey(obj.getString("fieldkey"));
			// The grid name here is the raw targetdate string; the loop below replaces it with a
			// formatted caption.
			gridrow.setFieldName(new LocaleString(obj.getString("targetdate")));
			coltype.add(gridrow);
		}

		GridConfigRenderUtils.renderGridConfig(this.getView(), CO_ENTRYENTITY, coltype);

		for (DynamicObject obj : colls) {
			String fieldkey = obj.getString(CO_FIELDKEY);
			Date targetdate = obj.getDate(CO_TARGETDATE);

			QtyEdit qty = (QtyEdit) getControl(fieldkey);
			DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
			String formatDateStr = dFormat.format(targetdate);
			if (fieldkey.indexOf(CO_RECEIVE) >= 0) {
				qty.setCaption(new LocaleString(formatDateStr));
				this.getView().setVisible(Boolean.FALSE, new String[] { fieldkey });
			} else {
				qty.setCaption(new LocaleString(formatDateStr));
				this.getView().setVisible(Boolean.TRUE, new String[] { fieldkey });
			}

		}

	}

	/**
	 * 根据版本类型获取时间段
	 */
	private List<Date> getDateByVersionInfo() {
		DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
		String cycletype = cvrnnum.getString(CO_CYTYPE);
		String dayofweek = cvrnnum.getString("dayofweek");
		// A periods value of 0 falls back to 1.
		int period = cvrnnum.getInt(CO_PERIODS) == 0 ? 1 : cvrnnum.getInt(CO_PERIODS);
		// 1根据期间编码 获取含有周一的列表
		List<Date> workdates = DateUtil.getWorkDates(cycletype, period);

		// Formatting and then parsing cuts the current time to midnight, so the generated dates
		// match stored target dates at day precision.
		SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
		String startForm = sim.format(Calendar.getInstance().getTime());
		Date start = null;
		try {
			start = sim.parse(startForm);
		} catch (ParseException e) {
			throw new KDException(e, new ErrorCode("FCPlanDataColumnentryPlugin",
					ExceptionUtils.getExceptionStackTraceMessage(e)));
		}

		// Cycle types other than "0", "1" and "3" return null.
		switch (cycletype) {
		case "0": // 日计划
			return DateUtil.findCustomStart(start, workdates, period);
		case "1": // 周计划
			// start:=找到当前周的周一
			if (DateUtil.currentIsMonday(start) == false) {
				start = DateUtil.findMondayCurrentWeek(start);
			}
			// 根据开始时间 确定周一列表
			List<Date> mondays = DateUtil.findMonday(start, workdates, period);

			return DateUtil.getMondaysOffset(mondays, dayofweek);
		case "3": // 月计划
			return DateUtil.getMonthOffset(workdates, dayofweek);
		}
		return null;
	}

	/**
	 * 根据偏移计算最后的日期列表
	 * 
	 * @param workdates
	 * @param cycletype
	 * @param dayOfWeek
	 * @return
	 */
	private List<Date> getDetailDate(List<Date> workdates, String cycletype, String dayOfWeek) {
		// The daily cycle keeps every date. Weekly and monthly keep only range dates that appear
		// in the offset list, preserving range order. Other cycle types return null.
		switch (cycletype) {
		case "0": // 日计划
			return workdates;
		case "1": // 周计划
			List<Date> mondaysOffset = DateUtil.getMondaysOffset(workdates, dayOfWeek);// 某周某天的日期列表
			return workdates.stream().filter(mondaysOffset::contains).collect(Collectors.toList());
		case "3": // 月计划
			List<Date> monthOffset = DateUtil.getMonthOffset(workdates, dayOfWeek);// 每月偏移后的日期列表
			return workdates.stream().filter(monthOffset::contains).collect(Collectors.toList());
		}
		return null;
	}

	public void beforeBindData(EventObject e) {
		// Hides all bucket columns before binding; sortDateCompartTable shows the used ones again.
		hideAllQtyColumn();
	}

	@Override
	public void afterBindData(EventObject e) {

		// 处理版本号赋值问题
		Object vrn = this.getView().getFormShowParameter().getCustomParam("fcvrnnum");
		if (vrn != null) {
			this.getModel().setValue("fcvrnnum", vrn);
		}

		sortDateCompartTable(); // 列排序并隐藏列

		// 处理物料字段赋值的问题
		nodeSpanListThreadLocal.remove();
		nodeHisDataThreadLocal.remove();
		QFilter[] qfilters = buildCacheMaterialFilter();

		buildCacheMaterial(qfilters);

		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_ENTRYENTITY);
		// 设置分支产品线层级
		for (DynamicObject obj : colls) {
			setEntryLevel(obj);
		}
		// 设置总数量

		for (DynamicObject obj : colls) {
			setSummaryQty(obj);
		}

		// 设置按钮可见性
		String billstatus = this.getModel().getDataEntity().getString("billstatus");
		// The modify button is hidden only in status A.
		if ("A".equals(billstatus)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "bar_modify" });
		}
		
		// 显示历史数据，如果没有历史数据默认为0显示出来
		showHisData();
		// Marks the model unchanged after the derived level, summary and history values are
		// written, so they do not count as edits; afterSubmit reads this flag.
		this.getModel().setDataChanged(Boolean.FALSE);
		this.getView().updateView(CO_ENTRYENTITY);
		
		//根据不同的状态来隐藏按钮 
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		
		// In view mode, the audit-flow scene disables adding and deleting rows; any other scene
		// hides the row and column buttons.
		if (OperationStatus.VIEW.equals(status)) {
			String scene = (String) this.getView().getFormShowParameter().getCustomParam("SCENE"); 
			Container container = this.getView().getControl("tabpageap");
			if ("AUDITFLOW".equals(scene)) {
				container.getView().setEnable(Boolean.FALSE, new String[] { "newentry" });
				container.getView().setEnable(Boolean.FALSE, new String[] { "delentry"});
			}else {
				container.getView().setVisible(Boolean.FALSE, new String[] { "newentry" });
				container.getView().setVisible(Boolean.FALSE, new String[] { "delentry"});
				container.getView().setVisible(Boolean.FALSE, new String[] { "delcolumn"});
				container.getView().setVisible(Boolean.FALSE, new String[] { "newcolumn"});
			}
		}
		
	}
	
	private void setMaterialHisData(DynamicObject entry) {
		// The history key is built from the fields that the version's vertype selects. Missing or
		// empty data writes 0.0 into hisqty9 down to hisqty1.
		DynamicObject bill = this.getModel().getDataEntity(true);
		String vertype=bill.getString("fcvrnnum.vertype");
		List<String>uniqueKeyList=	PlanDataFieldsSetter.getHisDataKey(vertype);
		String id = MDSHistoryDataHelper.buildHistoryKey(uniqueKeyList, entry);
	
		Map<String, List<BigDecimal>> valueMap = nodeHisDataThreadLocal.get();
		List<BigDecimal> valList = null;
		if(valueMap != null) {
			valList = valueMap.get(id);
		}
		if(valList == null || valList.isEmpty()) {
			for(int i=9; i>0; i--) {
				entry.set("hisqty"+i,  0.0);//默认为0
			}
		}else {
			// Values fill from hisqty9 downward: a list of 3 fills hisqty9, hisqty8 and hisqty7. A
			// null value leaves its slot unchanged but still uses it, and values beyond the ninth
			// are ignored.
			int index = 9;
			Iterator<BigDecimal> it = valList.iterator();
			while(it.hasNext()) {
				BigDecimal v = it.next();
				if(v != null && index > 0) {
					entry.set("hisqty"+index,  v);
				}
				index--;
			}
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Every grid bind re-applies column order, captions and history values.
		sortDateCompartTable();
		showHisData();
	}
	private void buildCacheHisData(Object vrnPk, String cytype, String dayofweek) {
		// Same pattern as the material cache: a new transaction scope, and the history query runs
		// only when the thread has no map yet.
		try (TXHandle txHandle = TX.requiresNew();) {
			log.info("mds_plandata开始缓存 nodeHisDataThreadLocal....");
			if (nodeHisDataThreadLocal.get() == null) {
				Map<String,List<BigDecimal>> valueMap = MDSHistoryDataHelper.getHistoryDataByVersionId(vrnPk,cytype,dayofweek);
				nodeHisDataThreadLocal.set(valueMap);
			}
			log.info("mds_plandata开始缓存 nodeHisDataThreadLocal....");
		}
	}
	
	private void showHisData() {
		//预测需求计划需要显示历史产量等信息,需要设置该字段可见
		String fromid = ((BillView) this.getView()).getFormId();// 当前表单的标识
		// Only the forecast form shows history: it loads the map once, writes each row, then drops
		// the cache.
		if("mds_forecastplandata".equals(fromid)) {
			DynamicObject bill = this.getModel().getDataEntity(true);
			String cytype = bill.getString("fcvrnnum.cytype");
			Object vrnPk = bill.getLong("fcvrnnum.id");
			String dayofweek = bill.getString("fcvrnnum.dayofweek");
			DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_ENTRYENTITY);
			if(vrnPk != null) {
				buildCacheHisData(vrnPk, cytype, dayofweek);
			}
			for (DynamicObject obj : colls) {
				setMaterialHisData(obj);
			}
			nodeHisDataThreadLocal.remove(); // 历史数据只用于本次显示，不留给该线程后续的单据
			List<Date> hisDateList = MDSHistoryDataHelper.getHistoryDateByCytype(cytype, new Date(), dayofweek);
			Iterator<Date> it = hisDateList.iterator();
			// The date list is walked forward while the index counts down from its size, so three
			// dates caption hisqty3, hisqty2 and hisqty1 in that order.
			int index = hisDateList.size();
			StringBuilder fieldKeySb = new StringBuilder();
			while(it.hasNext()) {
				  fieldKeySb.setLength(0);
				  fieldKeySb.append("hisqty").append(index);
				  Date targetdate = it.next();
				  String fieldkey = fieldKeySb.toString();
				  QtyEdit qty = (QtyEdit) getControl(fieldkey);
				  DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
				  String formatDateStr = dFormat.format(targetdate);
				  qty.setCaption(new LocaleString(formatDateStr));
				  this.getView().setVisible(Boolean.TRUE, new String[] { fieldkey });
				  index--;
			}
		}
	}
	
	/**
	 * 拦截配置ID与规划范围的F7过滤条件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
		String name = e.getProperty().getName();
		// Config IDs are limited to the current row's material; without a material, the list is
		// not filtered.
		if("configid".equals(name)) {
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
			DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
			if(material != null) {
				QFilter filter = new QFilter("material", "=", material.getPkValue());
				showParameter.getListFilterParameter().setFilter(filter);
			}
		} else if("planscope".equals(name)) {
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
			DynamicObject prodorg = (DynamicObject)this.getModel().getValue("prodorg", rowIndex);
			DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
			// The plan-scope list starts with a filter of 1 = 2, which matches nothing, and opens
			// to the helper's ids only when the current row has both a production org and a
			// material.
			QFilter filter = new QFilter("1", "=", 2);
			if(prodorg != null && material != null) {
				List<Long> planScopeIds = FCPlanDataHelper.getPlanScopeIds(prodorg.getLong("id"), material.getLong("id"));
				filter = new QFilter("id", "in", planScopeIds);
			}
			showParameter.getListFilterParameter().setFilter(filter);
		}
		
	}
	
	

}
