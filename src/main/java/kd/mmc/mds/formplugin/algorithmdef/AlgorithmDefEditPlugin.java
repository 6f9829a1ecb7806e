/*
 * Drives the edit form of an algorithm definition, which pairs a source bill and a destination
 * bill with two entry grids of calculation rows. Clicking a row's dimension, field name or
 * calculation text opens a modal dialog. When the dialog closes, closedCallBack writes the
 * returned value into the currently focused row, choosing the target fields by the action id given
 * when the dialog was opened. Field trees built from bill metadata are cached as JSON in the page
 * cache. Save and Submit are cancelled when a target field repeats within a grid or across the two
 * grids.
 */
package kd.mmc.mds.formplugin.algorithmdef;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * <p>算法定义 表单插件</p>
 * <p>AlgorithmDefEditPlugin</p>
 */
public class AlgorithmDefEditPlugin extends AbstractBasePlugIn {

	/**
	 * Field keys come in pairs, one for the source entry grid and one for the destination entry
	 * grid, so every handler branches only on which side was touched.
	 */
	private static final String SRCBILL = "srcbill";
	private static final String DESTBILL = "destbill";
	private static final String ENTRYENTITYSRC = "entryentitysrc";
	private static final String CALDIMENSIONSRC = "caldimensionsrc";
	private static final String CALDIMENSIONVALSRC = "caldimensionvalsrc";
	private static final String FIELDIDSRC = "fieldidsrc";
	private static final String FIELDNAMESRC = "fieldnamesrc";
	private static final String CALMETHODSRC = "calmethodsrc";
	/**
	 * The _tag fields hold what is needed to reopen a dialog: the full formula JSON for bill-field
	 * formulas, or the raw expression for custom algorithms.
	 */
	private static final String CALCULATEEXCSRC_TAG = "calculateexcsrc_tag";
	private static final String CALCULATEEXCSRC = "calculateexcsrc";
	private static final String CALCULATETEXTSRC = "calculatetextsrc";
	private static final String DESCRIBESRC = "describesrc";
	private static final String ENTRYENTITYDEST = "entryentitydest";
	private static final String CALDIMENSIONDEST = "caldimensiondest";
	private static final String CALDIMENSIONVALDEST = "caldimensionvaldest";
	private static final String FIELDIDDEST = "fieldiddest";
	private static final String FIELDNAMEDEST = "fieldnamedest";
	private static final String CALMETHODDEST = "calmethoddest";
	private static final String CALCULATEEXCDEST_TAG = "calculateexcdest_tag";
	private static final String CALCULATEEXCDEST = "calculateexcdest";
	private static final String CALCULATETEXTDEST = "calculatetextdest";
	private static final String DESCRIBEDEST = "describedest";
	/**
	 * Read by openDestBillFieldList as the field-tree cache key, while the tree it builds is
	 * stored under CACHE_DESTBILL.
	 */
	private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";
	/**
	 * Action ids for the formula dialog; closedCallBack treats a String return under these ids as
	 * CRFormula JSON.
	 */
	private static final String CALLBACK_CALTEXT_SRC = "caltextcallback_src";
	private static final String CALLBACK_CALTEXT_DEST = "caltextcallback_dest";
	/**
	 * Custom parameter names and form id shared with the formula dialog opened by showFormulaForm.
	 */
	private static final String CustParamKey_Formula = "formula";
	private static final String CustParamKey_TreeNodes = "treenodes";
	private static final String CustParamKey_EntityNumber = "entitynumber";
	private static final String FormId_Formula = "mds_algorithm_formula";

	/* 选择目标字段  start*/
	private static final String CACHE_DESTBILL = "cache_destbilltree";   //缓存标识 目标单据
	/**
	 * Both ids open a tree of the destination bill's fields; they differ only in which grid's row
	 * receives the chosen field.
	 */
	private static final String CALLBACK_DESTFIELD_SRC = "destfieldcallback_src";
	private static final String CALLBACK_DESTFIELD_DEST = "destfieldcallback_dest";
	private static final String FORMID_SELECTFIELD = "mds_billfieldselect"; //选择目标字段页面Id  页面
	private static final String CUSTPARAM_TREENODES = "treenodes";

	/* 选择目标字段 End*/
	/* 设置计算维度 Start*/
	private static final String MDS_CALDIMENSION = "mds_caldimension"; //设置计算维度 页面Id
	/**
	 * These ids equal the dimension field keys, so the Map returned by the dimension dialog is
	 * told apart from the custom-algorithm Map by the id alone.
	 */
	private static final String CALLBACK_CALDIMENSION_SRC = "caldimensionsrc";
	private static final String CALLBACK_CALDIMENSION_DEST = "caldimensiondest";
	/* 设置计算维度 End*/

	private static final String MDS_CALCULATEPLUGIN = "mds_calculateplugin";

	/**
	 * Aggregate functions offered in the formula dialog, turned into XML by
	 * ResourceFieldUtil.getFuncsXML.
	 */
	private static final String[] supportMethod = new String[] {"count","sum","max","min","avg"};

	/** <p>注册事件监听器</p>
	 * @param e
	 * @see AbstractFormPlugin#registerListener(EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		// The three clickable text fields on each side all go through click, which routes by field
		// key.
		super.registerListener(e);
		//计算维度、字段名称、计算内容的点击监听
		this.addClickListeners(new String[]{CALDIMENSIONSRC, CALDIMENSIONDEST
				, FIELDNAMESRC, FIELDNAMEDEST
				, CALCULATETEXTSRC, CALCULATETEXTDEST});
	}


	/** <p>属性变更</p>
	 * @param e
	 * @see AbstractFormPlugin#propertyChanged(PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change entry is read, so the row index is that of the first changed row.
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		int row = changeData[0].getRowIndex();
		switch (key) {
		case SRCBILL:
			// Source rows refer to source-bill fields, so they are discarded; the cached source
			// field tree, keyed by the calculation text field key in openCalBillFieldView, is
			// removed so the next dialog rebuilds it from the new bill.
			getModel().deleteEntryData(ENTRYENTITYSRC);//来源单据变更时,清空来源信息分录
			getPageCache().remove(CALCULATETEXTSRC);
			break;
		case DESTBILL:
			// Source rows are cleared as well because their target fields are chosen from the
			// destination bill's tree.
			getModel().deleteEntryData(ENTRYENTITYDEST);//目标单据变更时,清空目标、来源信息分录
			getModel().deleteEntryData(ENTRYENTITYSRC);
			getPageCache().remove(CALCULATETEXTDEST);
			break;
		case CALDIMENSIONSRC:     //如果计算维度为空清空字段值
			// Emptying the shown dimension text also empties the hidden comma-joined dimension
			// keys, keeping the pair in step.
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(CALDIMENSIONVALSRC, "", row);
			}
			break;
		case CALDIMENSIONDEST:
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(CALDIMENSIONVALDEST, "", row);
			}
			break;
		case FIELDNAMESRC:     //如果来源字段为空清空字段值
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(FIELDIDSRC, "", row);
			}
			break;
		case FIELDNAMEDEST:   //如果目标字段为空清空字段值
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(FIELDIDDEST, "", row);
			}
			break;
		case CALCULATETEXTSRC:   //如果计算内容为空清空计算公式
			// Both the executable expression and its reopen data are cleared, so a later click
			// starts from an empty CRFormula.
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(CALCULATEEXCSRC, "", row);
				getModel().setValue(CALCULATEEXCSRC_TAG, "", row);
			}
			break;
		case CALCULATETEXTDEST:   //如果计算内容为空清空计算公式
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(CALCULATEEXCDEST_TAG, "", row);
				getModel().setValue(CALCULATEEXCDEST, "", row);
			}
			break;
		// The two methods store different shapes in the _tag field (formula JSON or raw
		// expression), so old content is cleared before the other dialog could try to read it.
		case CALMETHODSRC:             
			//计算方法变更要设置对应算法信息清空
			getModel().setValue(CALCULATETEXTSRC, "", row);
			getModel().setValue(CALCULATEEXCSRC_TAG, "", row);
			break;
		case CALMETHODDEST:
			getModel().setValue(CALCULATETEXTDEST, "", row);
			getModel().setValue(CALCULATEEXCDEST_TAG, "", row);
			break;
		default:
			break;
		}
	}
	/** <p>关闭前事件</p>
	 * @param e
	 * @see AbstractFormPlugin#beforeClosed(BeforeClosedEvent)
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The hidden value fields of each grid (dimension keys, expression, tag, description) are
		// passed to ProbabilityUtil.setBizChanged together with the entry name.
		DynamicObject  dataEntity=this.getModel().getDataEntity(true);
		List<String> propertiesSrc = Arrays.asList(CALDIMENSIONVALSRC,CALCULATEEXCSRC,CALCULATEEXCSRC_TAG,DESCRIBESRC);
		ProbabilityUtil.setBizChanged(dataEntity, ENTRYENTITYSRC, propertiesSrc);
		List<String> propertiesDest = Arrays.asList(CALDIMENSIONVALDEST,CALCULATEEXCDEST,CALCULATEEXCDEST_TAG,DESCRIBEDEST);
		ProbabilityUtil.setBizChanged(dataEntity, ENTRYENTITYDEST, propertiesDest);
	}
	/**
	 * <p>重写beforeDoOperation<p>
	 * */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only Save and Submit are validated; any other operation proceeds unchecked.
		if(!(e.getSource() instanceof Save || e.getSource() instanceof Submit)) {
			return;
		}
		DynamicObjectCollection entryentitysrc = getModel().getEntryEntity(ENTRYENTITYSRC);//业务单据取分录
		// getRepeatField returns null for an empty grid, hence the null check before isEmpty.
		List<String> fieldidSrcList = getRepeatField(entryentitysrc,FIELDIDSRC,FIELDNAMESRC); 
		if (fieldidSrcList !=null && !fieldidSrcList.isEmpty()) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("来源单据目标字段不允许重复：%s", "AlgorithmDefEditPlugin_0", "mmc-mds-formplugin", new Object[0]),fieldidSrcList));
			// The event is cancelled but the method goes on, so all three checks run and any
			// failing one cancels the operation.
			e.setCancel(true);	    		
		}

		DynamicObjectCollection entryentitydest = getModel().getEntryEntity(ENTRYENTITYDEST);//业务单据取分录
		List<String> fieldidDestList = getRepeatField(entryentitydest,FIELDIDDEST,FIELDNAMEDEST);
		if(fieldidDestList != null && !fieldidDestList.isEmpty()) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("目标单据目标字段不允许重复：%s", "AlgorithmDefEditPlugin_1", "mmc-mds-formplugin", new Object[0]),fieldidDestList));
			e.setCancel(true);	 
		}

		// Destination rows without a field id are skipped; the rest become "name(id)" strings,
		// e.g. name Qty and id qty give "Qty(qty)".
		List<String> destFieldList = entryentitydest.stream()//目标业务单据取分录
				.filter(f -> StringUtils.isNotEmpty(f.getString(FIELDIDDEST)))
				.map(m -> m.getString(FIELDNAMEDEST).concat("(").concat(m.getString(FIELDIDDEST)).concat(")"))
				.collect(Collectors.toList());
		// A source row matches only when its "name(id)" string equals a destination one, i.e. both
		// grids target the same destination-bill field.
		Set<String> repeatSet = entryentitysrc.stream()//来源业务单据取分录
				.map(m -> m.getString(FIELDNAMESRC).concat("(").concat(m.getString(FIELDIDSRC)).concat(")"))
				.filter(f -> StringUtils.isNotEmpty(f) && destFieldList.contains(f))
				.collect(Collectors.toSet());
		if(!repeatSet.isEmpty()){
			this.getView().showTipNotification(String.format(ResManager.loadKDString("来源和目标单据字段不允许重复：%s", "AlgorithmDefEditPlugin_2", "mmc-mds-formplugin", new Object[0]),repeatSet));
			e.setCancel(true);
		}
	}

	/**
	 * Counts each "name(id)" string over the rows whose id is set and returns those seen more than
	 * once; e.g. two rows Qty/qty and one row Price/price yield ["Qty(qty)"]. Returns null when
	 * the grid is empty.
	 */
	private List<String> getRepeatField(DynamicObjectCollection entryentity,String field,String fieldName){
		if(entryentity.isEmpty() || StringUtils.isEmpty(field)) {//分录为空或字段标识为空时不校验
			return null;
		}
		Map<String, Long> map = entryentity.stream()//取分录、
				.filter(f -> StringUtils.isNotEmpty(f.getString(field)))//过滤不为空的情况
				.map(m -> m.getString(fieldName).concat("(").concat(m.getString(field).concat(")")))//拼接字段名称和标识共同判断
				.collect(Collectors.groupingBy(m -> m, Collectors.counting()));//按字段分组计数
		return map.entrySet().stream()
				.filter(entry -> entry.getValue() > 1)
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}


	/** <p>点击事件</p>
	 * @param evt
	 * @see AbstractFormPlugin#click(EventObject)
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast holds because only the six TextEdit keys registered in registerListener raise
		// clicks.
		TextEdit textEdit = (TextEdit) evt.getSource();
		String key = textEdit.getKey();
		String entryKey = textEdit.getEntryKey();
		// The row is the grid's current row, so the dialog edits the row the user is focused on.
		int row = getModel().getEntryCurrentRowIndex(entryKey);		//根据点击的字段执行不同操作
		if (CALDIMENSIONSRC.equals(key) || (CALDIMENSIONDEST.equals(key))) {
			openCaldimensionView(row,key);
			return;
		}
		if (FIELDNAMESRC.equals(key) || FIELDNAMEDEST.equals(key)) {
			openDestBillFieldList(key);
			return;
		}
		if (CALCULATETEXTSRC.equals(key) || ( CALCULATETEXTDEST.equals(key))) {
			String calmethod ="";
			if(CALCULATETEXTSRC.equals(key)) {
				calmethod = (String)getModel().getValue(CALMETHODSRC,row);
			}else 
			{
				calmethod = (String)getModel().getValue(CALMETHODDEST,row);
			}
			//计算方法：0 选择单据字段设置公式，1 自定义算法
			if("0".equals(calmethod)) {
				openCalBillFieldView(row,key);
			}else if("1".equals(calmethod)) {
				openCalMethodView(row, key);
			}

		}

	}

	/* 

	 * 打开选择字段列表 (目标单据字段)
	 * @param fieldKey */

	private void openDestBillFieldList(String fieldKey) {
		// getMainEntityType shows a tip and returns null when no destination bill is set, so no
		// dialog opens.
		MainEntityType billMainType = getMainEntityType(DESTBILL);
		if (billMainType == null) {
			return;
		}
		String callBackActionId = CALLBACK_DESTFIELD_SRC;
		if (FIELDNAMEDEST.equals(fieldKey)) {
			callBackActionId = CALLBACK_DESTFIELD_DEST;
		}
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
		// This tree leaves out the primary key and non-physical fields, unlike the formula tree,
		// which includes the primary key.
		parameter.setIncludePKField(false);
		parameter.setOnlyPhysicsField(true);
		String nodesJson = getPageCache().get(CACHE_SRCBILL_CAL);
		if (StringUtils.isBlank(nodesJson)) {
			TreeNode destBillNode = ResourceFieldUtil.buildCalTreeNodes(parameter);
			nodesJson = SerializationUtils.toJsonString(destBillNode);
			getPageCache().put(CACHE_DESTBILL, nodesJson);
			showBillFieldForm(nodesJson, callBackActionId);
		} else {
			showBillFieldForm(nodesJson, callBackActionId);
		}
	}

	/* 选择字段 */

	private void showBillFieldForm(String nodesJson, String callBackActionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_SELECTFIELD);
		showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/* 打开设置算法公式页面  (来源单据字段)*/

	private void openCalBillFieldView(int row, String fieldKey) {
		// The tree JSON is cached under the clicked field key, so source and destination trees are
		// kept apart and propertyChanged can drop one by that key when its bill changes.
		String nodesJson = getPageCache().get(fieldKey);
		MainEntityType billMainType = null;
		String formula = "";
		String sourceCtrlKey = CALLBACK_CALTEXT_SRC;
		if (CALCULATETEXTSRC.equals(fieldKey)) {
			billMainType = getMainEntityType(SRCBILL);
			formula = (String) getModel().getValue(CALCULATEEXCSRC_TAG, row);
		} else {
			sourceCtrlKey = CALLBACK_CALTEXT_DEST;
			billMainType = getMainEntityType(DESTBILL);
			formula = (String) getModel().getValue(CALCULATEEXCDEST_TAG, row);
		}
		if (billMainType == null) {
			return;
		}
		// A blank tag means no formula yet, so an empty CRFormula serialized to JSON is passed
		// instead.
		if (StringUtils.isBlank(formula)) {
			CRFormula crFormula = new CRFormula();
			formula = SerializationUtils.toJsonString(crFormula);
		}
		if (StringUtils.isBlank(nodesJson)) {
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
			// The primary key field is kept in this tree, so formulas can refer to it.
			parameter.setIncludePKField(true);
			TreeNode billTreeNode = ResourceFieldUtil.buildCalTreeNodes(parameter);
			nodesJson = SerializationUtils.toJsonString(billTreeNode);
			getPageCache().put(fieldKey, nodesJson);
			showFormulaForm(formula, billMainType.getName(), nodesJson, sourceCtrlKey);
		} else {
			showFormulaForm(formula, billMainType.getName(), nodesJson, sourceCtrlKey);
		}
	}

	/* 打开自己编写算法弹窗 */

	private void openCalMethodView(int row,String fieldKey) {
		// The dialog gets the stored description and the raw expression from the _tag field, so
		// reopening it shows the previous custom algorithm.
		Object describe = null;
		Object calculateexc_tag = null;
		if(CALCULATETEXTSRC.equals(fieldKey)) {
			describe = getModel().getValue(DESCRIBESRC,row);
			calculateexc_tag = getModel().getValue(CALCULATEEXCSRC_TAG,row);
		}
		else
		{
			describe = getModel().getValue(DESCRIBEDEST,row);
			calculateexc_tag = getModel().getValue(CALCULATEEXCDEST_TAG,row);
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(MDS_CALCULATEPLUGIN);
		showParameter.getCustomParams().put("describe", describe);
		showParameter.getCustomParams().put("expression", calculateexc_tag);
		// The clicked field key itself is the action id; closedCallBack expects a Map with
		// "expression" and "describe" under it.
		showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));   //返回值
		showParameter.getOpenStyle().setShowType(ShowType.Modal);  //使弹窗不能操作下层模版
		getView().showForm(showParameter);

	}

	/**  设置计算维度 */
	private void openCaldimensionView(int row,String fieldKey) {
		DynamicObject bill = null;
		String caldimension = CALLBACK_CALDIMENSION_SRC;
		Object fieldKeyValues = null;
		if (CALDIMENSIONSRC.equals(fieldKey)) {
			// The dimension dialog needs the chosen bill's primary key, so it refuses to open
			// until the bill is set.
			bill = (DynamicObject) getModel().getValue(SRCBILL);
			if (bill == null) {
				getView().showTipNotification(ResManager.loadKDString("来源单据为空，请先给来源单据赋值。", "AlgorithmDefEditPlugin_3", "mmc-mds-formplugin", new Object[0]));
				return;
			}
			fieldKeyValues = getModel().getValue(CALDIMENSIONVALSRC, row);
		} else {
			bill = (DynamicObject) getModel().getValue(DESTBILL);
			if (bill == null) {
				getView().showTipNotification(ResManager.loadKDString("目标单据为空，请先给目标单据赋值。", "AlgorithmDefEditPlugin_4", "mmc-mds-formplugin", new Object[0]));
				return;
			}
			caldimension = CALLBACK_CALDIMENSION_DEST;
			fieldKeyValues = getModel().getValue(CALDIMENSIONVALDEST, row);
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(MDS_CALDIMENSION);
		showParameter.getCustomParams().put("entityId", bill.getPkValue());
		// Current dimension keys are passed so the dialog can show the existing selection.
		showParameter.getCustomParams().put("fieldKeyValues", fieldKeyValues);
		showParameter.setCloseCallBack(new CloseCallBack(this, caldimension));//返回值类型
		showParameter.getOpenStyle().setShowType(ShowType.Modal);  //使弹窗不能操作下层模版
		getView().showForm(showParameter);

	}

	/** <p>根据单据字段获取单据元数据，单据为空时提示</p>
	 * @param entityname
	 * @return MainEntityType
	 */
	private MainEntityType getMainEntityType(String entityname) {
		// The bill field holds a reference to an entity; its primary key value is used as the
		// entity number to load the main entity metadata.
		DynamicObject accEntity = (DynamicObject)this.getModel().getValue(entityname);//取单据字段的值

		if (accEntity!=null) {
			Object billentityPkValue = accEntity.getPkValue();//单据实体主键
			return MetadataServiceHelper
					.getDataEntityType(billentityPkValue.toString()); //根据主键获取单据元数据
		}
		else{   //单据为空时提示
			if (DESTBILL.equals(entityname)) {
				getView().showTipNotification(ResManager.loadKDString("目标单据为空，请先给目标单据赋值。", "AlgorithmDefEditPlugin_5", "mmc-mds-formplugin", new Object[0]));
			} else {
				getView().showTipNotification(ResManager.loadKDString("来源单据为空，请先给来源单据赋值。", "AlgorithmDefEditPlugin_6", "mmc-mds-formplugin", new Object[0]));
			}
		}
		return null;
	}

	/* 打开算法公式页面 */
	private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes,String callBackActionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_Formula);
		showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);//json 存储格式
		showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
		showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
		String funcsXML =ResourceFieldUtil.getFuncsXML(supportMethod);
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	/**
	 * 按键回调
	 * */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();//调用键
		Object returnData = e.getReturnData();//返回数据类型（String、Map）
		// A blank return, such as a dialog closed without choosing, leaves the row unchanged.
		if(StringUtils.isBlank(returnData)) {
			return;
		}	
		// Both grids' current rows are read up front; the action id decides which one is written.
		int rowSrc = getModel().getEntryCurrentRowIndex(ENTRYENTITYSRC);
		int rowDest =getModel().getEntryCurrentRowIndex(ENTRYENTITYDEST);
		if (returnData instanceof String) {//返回值处理为字符串类型情况

			String jsonString = (String) returnData;

			if (CALLBACK_CALTEXT_SRC.equals(actionId)|| CALLBACK_CALTEXT_DEST.equals(actionId)) {
				// The expression is what gets stored for execution, the full JSON goes to the tag
				// for reopening, and the readable description is shown in the text field.
				CRFormula formula = SerializationUtils.fromJsonString(jsonString, CRFormula.class);
				if (CALLBACK_CALTEXT_SRC.equals(actionId)) {
					getModel().setValue(CALCULATEEXCSRC, formula.getExpression(), rowSrc);
					getModel().setValue(CALCULATEEXCSRC_TAG, jsonString, rowSrc);
					getModel().setValue(CALCULATETEXTSRC, formula.getExprDesc(), rowSrc);
				}
				if (CALLBACK_CALTEXT_DEST.equals(actionId)) {
					getModel().setValue(CALCULATEEXCDEST, formula.getExpression(), rowDest);
					getModel().setValue(CALCULATEEXCDEST_TAG, jsonString, rowDest);
					getModel().setValue(CALCULATETEXTDEST, formula.getExprDesc(), rowDest);
				}
			}
			if (CALLBACK_DESTFIELD_SRC.equals(actionId) || CALLBACK_DESTFIELD_DEST.equals(actionId)) {
				// Both source and destination target fields are destination-bill fields, so the
				// caption is always built from destination metadata; the returned string is the
				// field id.
				MainEntityType destBillMainType = getMainEntityType(DESTBILL);
				String fieldCaption = ResourceFieldUtil.buildPropFullCaption(destBillMainType, jsonString);
				if (CALLBACK_DESTFIELD_SRC.equals(actionId)) {
					getModel().setValue(FIELDIDSRC, jsonString, rowSrc);
					getModel().setValue(FIELDNAMESRC, fieldCaption, rowSrc);
				}
				if (CALLBACK_DESTFIELD_DEST.equals(actionId)) {
					getModel().setValue(FIELDIDDEST, jsonString, rowDest);
					getModel().setValue(FIELDNAMEDEST, fieldCaption, rowDest);
				}
			}
		}
		else if (returnData instanceof Map) {//返回值为Map信息
			Map<String, String> params = (Map<String, String>) returnData;

			if (CALLBACK_CALDIMENSION_SRC.equals(actionId) || CALLBACK_CALDIMENSION_DEST.equals(actionId)) {
				// Keys and values are joined in the same map iteration order, so position n in
				// each list belongs together; e.g. {a=A, b=B} stores "A,B" as shown text and "a,b"
				// as hidden keys.
				String keys = String.join(",", params.keySet());
				String values = String.join(",", params.values());
				if (CALLBACK_CALDIMENSION_SRC.equals(actionId)) {
					getModel().setValue(CALDIMENSIONSRC, values, rowSrc);
					getModel().setValue(CALDIMENSIONVALSRC, keys, rowSrc);
				}
				if (CALLBACK_CALDIMENSION_DEST.equals(actionId)) {
					getModel().setValue(CALDIMENSIONDEST, values, rowDest);
					getModel().setValue(CALDIMENSIONVALDEST, keys, rowDest);
				}

			}
			// For custom algorithms, the expression is stored both as the executable expression
			// and as the tag, so the same text can be reopened.
			if (CALCULATETEXTSRC.equals(actionId) || CALCULATETEXTDEST.equals(actionId)) {
				String expression = params.get("expression");
				String describe = params.get("describe");
				if(CALCULATETEXTSRC.equals(actionId)) {
					getModel().setValue(DESCRIBESRC,describe);
					getModel().setValue(CALCULATEEXCSRC,expression);
					getModel().setValue(CALCULATEEXCSRC_TAG,expression);
					// The shown text falls back to the expression when no description was given.
					if(StringUtils.isEmpty(describe)) {
						getModel().setValue(CALCULATETEXTSRC,expression);
					}else{
						getModel().setValue(CALCULATETEXTSRC,describe);
					}
				}
				if(CALCULATETEXTDEST.equals(actionId)) {
					getModel().setValue(DESCRIBEDEST,describe);
					getModel().setValue(CALCULATEEXCDEST,expression);
					getModel().setValue(CALCULATEEXCDEST_TAG,expression);
					if(StringUtils.isEmpty(describe)) {
						getModel().setValue(CALCULATETEXTDEST,expression);
					}else{
						getModel().setValue(CALCULATETEXTDEST,describe);
					}
				}
			}
		}
	}





}
