/*
 * Drives an edit form whose entry grids are switched on or off by radio-group values. Each radio
 * value decides whether its grid's add and delete buttons are enabled, whether key columns are
 * editable and required, and whether the grid is emptied. Create, bind, property-change and
 * operation events all call the same init methods, so grid state is always recomputed from the
 * current radio values. Lookup listeners chain dependent columns: picking an org unlocks and
 * clears the warehouse column, and picking a warehouse unlocks and clears the location column, may
 * fill it in, and narrows later location lookups.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Registers itself as both the before-select and after-select listener, so every lookup attached
 * in registerListener reaches beforeF7Select or afterF7Select, which branch on the field key.
 */
public class DpsArrangeSetEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Toolbar button keys toggled by setViewStyle and afterBindData.
	 */
	private static final String BAR_ENABLE = "bar_enable";
	private static final String BAR_DISABLE = "bar_disable";
	/**
	 * Operation keys compared against the operate key in afterDoOperation.
	 */
	private static final String KEY_ENABLE = "enable";
	private static final String KEY_DISABLE = "disable";
	private static final String DELIVERYRADIOGROUP = "deliveryradiogroup";
	private static final String DELIVERYENTITY = "deliveryentity";
	
  	private static final String STOCKTYPEENTITY = "stocktypeentity";
  	private static final String CO_STOCKTYPE = "stocktype";
  	private static final String CO_STOCKRADIOGROUP = "stockradiogroup";
  	private static final String STOCKSTATUSENTITY = "stockstatusentity";
  	private static final String CO_STOCKSTATUS = "stockstatus";
	private static final String STOCKENTITY = "stockentity";
	private static final String CO_STOCKORG = "stockorg";
	private static final String CO_STOCKNUMBER = "stocknumber";
	private static final String CO_STOCKINDEX = "stockindex";	
	
	private static final String CO_WORKORDERRADIOGROUP = "workorderradiogroup";
	private static final String WORKORDERENTITY = "workorderentity";	
	private static final String CO_ORDERUSEORG = "orderuseorg";
	private static final String CO_TRANSACTPRODUCT = "transactproduct";
	private static final String CO_TRANSACTPRODUCTNAME = "transactproductname";
	
	/**
	 * Applies the radio-group rules to a fresh record; initStock is called only from
	 * afterBindData, not here.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 发货类型
		initDeliverySetting();
		initDeliveryMust();
		setTransTypeVisible();
		initStockSetting();
		initWorkorderSetting();
	}

	@Override
	public void afterBindData(EventObject e) {
		// 设置生效、失效按钮的状态
		String enable = (String) this.getModel().getValue("enable");
		// "0" makes the enable button usable and locks the disable button, any other value does
		// the reverse, and null leaves both buttons untouched.
		if (enable != null) {
			if ("0".equals(enable)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { BAR_ENABLE });
				this.getView().setEnable(Boolean.FALSE, new String[] { BAR_DISABLE });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { BAR_ENABLE });
				this.getView().setEnable(Boolean.TRUE, new String[] { BAR_DISABLE });
			}
		}
		// 设置发货方式为手工指定 或 系统分配 时 发货类型分录生效
		initDeliverySetting();
		// 发货类型分录是否必填
		initDeliveryMust();
		// 交易类型是否显示
		setTransTypeVisible();
		// Rebuilds the stock type and status rows from enabled master data on every bind; the
		// setDataChanged(false) inside initStock keeps that refill from marking the form as
		// modified.
		initStock();
		// 发货库存分录
		initStockSetting();
 		initWorkorderSetting();
	}
	

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
        // A finished disable operation leaves the record inactive, so setViewStyle("0") re-offers
        // the enable button; a finished enable operation does the reverse.
        if (StringUtils.equals(KEY_DISABLE, operateKey)) {
            setViewStyle("0");
        }
        if (StringUtils.equals(KEY_ENABLE, operateKey)) {
        	setViewStyle("1");
        }
        // Deleting a delivery row may remove the last row with bill type 3 or 4, so transtype
        // visibility has to be recomputed.
        if ("deliverydeleteentry".equals(operateKey)) {
        	// 发货类型
        	setTransTypeVisible();
        }
        
        // After a new row is added, every stock row is scanned, and warehouse and location are
        // locked wherever their parent value is empty. For example, a row with an org but no
        // warehouse keeps its warehouse cell as it was, but its location cell is locked. Cells are
        // only ever locked here; afterF7Select unlocks them.
        if ("stocknewentry".equals(operateKey)) { // 发货库存-新增明细
			EntryGrid grid = this.getControl(STOCKENTITY);
			DynamicObject[] entryDatas = grid.getEntryData().getDataEntitys();
			for (int i = 0; i < entryDatas.length; i++) {
				DynamicObject stockorg = entryDatas[i].getDynamicObject(CO_STOCKORG);
				if (stockorg == null) {
					grid.getView().setEnable(Boolean.FALSE, i, CO_STOCKNUMBER);
				}
				DynamicObject stocknumber = entryDatas[i].getDynamicObject(CO_STOCKNUMBER);
				if (stocknumber == null) {
					grid.getView().setEnable(Boolean.FALSE, i, CO_STOCKINDEX);
				}
			}
		}
        // Same cascade for the outsourcing grid: transactproduct stays locked on rows whose
        // orderuseorg is still empty.
        if ("workordernewentry".equals(operateKey)) { // 委外提货-新增明细
        	EntryGrid grid = this.getControl(WORKORDERENTITY);
        	DynamicObject[] entryDatas = grid.getEntryData().getDataEntitys();
        	for (int i = 0; i < entryDatas.length; i++) {
        		DynamicObject orderuseorg = entryDatas[i].getDynamicObject(CO_ORDERUSEORG);
        		if (orderuseorg == null) {
        			grid.getView().setEnable(Boolean.FALSE, i, CO_TRANSACTPRODUCT);
        		}
        		
        	}
        }
	}

	/**
	 * 设置按钮生效失效样式
	 * @param type 0-生效按钮可用；其他-失效按钮可用
	 */
	private void setViewStyle(String type) {
		if ("0".equals(type)) {
			this.getView().setEnable(Boolean.TRUE, new String[] { BAR_ENABLE });
			this.getView().setEnable(Boolean.FALSE, new String[] { BAR_DISABLE });
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { BAR_ENABLE });
			this.getView().setEnable(Boolean.TRUE, new String[] { BAR_DISABLE });
		}
	}
	
	/**
	 * Column editors are fetched through the delivery grid's view, while sopvrds comes from the
	 * form view. stockorg and orderuseorg only get after-select handling, stockindex and
	 * transactproduct only get before-select filtering, and stocknumber gets both.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 注册发货类型单据类型，业务类型，库存业务方案F7
		EntryGrid grid = this.getControl(DELIVERYENTITY);
		IFormView view = grid.getView();
		BasedataEdit biztype = view.getControl("biztype");
		BasedataEdit invscheme = view.getControl("invscheme");
		BasedataEdit sopvrds = this.getView().getControl("sopvrds");
		biztype.addBeforeF7SelectListener(this);
		invscheme.addBeforeF7SelectListener(this);
		sopvrds.addBeforeF7SelectListener(this);
		// 注册发货库存F7
		BasedataEdit stockorg = view.getControl(CO_STOCKORG);
		stockorg.addAfterF7SelectListener(this);
		BasedataEdit stocknumber = view.getControl(CO_STOCKNUMBER);
		stocknumber.addBeforeF7SelectListener(this);
		stocknumber.addAfterF7SelectListener(this);
		BasedataEdit stockindex = view.getControl(CO_STOCKINDEX);
		stockindex.addBeforeF7SelectListener(this);
		// 委外提货
		BasedataEdit orderuseorg = view.getControl(CO_ORDERUSEORG);
		orderuseorg.addAfterF7SelectListener(this);
		BasedataEdit transactproduct = view.getControl(CO_TRANSACTPRODUCT);
		transactproduct.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propname = e.getProperty().getName();
		// Value "1" locks the add and delete buttons and wipes the delivery entry; any other value
		// unlocks them. initDeliverySetting, by contrast, wipes the entry for every value except 2
		// and 3.
		if (DELIVERYRADIOGROUP.equals(propname)) { // 发货方式
			String value = (String) this.getModel().getValue(DELIVERYRADIOGROUP);
			if (!"1".equals(value)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "deliveryadd", "deliverydel" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "deliveryadd", "deliverydel" });
				this.getModel().deleteEntryData(DELIVERYENTITY);
			}
			initDeliveryMust();
		} else if ("billtype".equals(propname)) { // 单据类型
			ChangeData[] changeData = e.getChangeSet();
			if (changeData != null) {
				for (int i = 0; i < changeData.length; i++) {
					EntryGrid grid = this.getControl(DELIVERYENTITY);
					IDataModel dm = grid.getModel();
				}
			}
			// 交易类型是否显示
			setTransTypeVisible();
		} else if (CO_STOCKRADIOGROUP.equals(propname)) { // 发货库存  发货方式
			initStockSetting();
		} else if (CO_WORKORDERRADIOGROUP.equals(propname)) { // 委外提货
			initWorkorderSetting();
		}
		
	}
	
	/**
	 * Value "4" locks the add and delete buttons and deletes every stock row, so the following
	 * setEntryIsMust loop finds zero rows and only sets the column requirement. Values "5" and "6"
	 * make stocknumber and stockorg editable and required on every existing row, including rows
	 * with no org yet; any other value locks them and drops the requirement.
	 */
	private void initStockSetting() {
		String value = (String) this.getModel().getValue(CO_STOCKRADIOGROUP);
		if (!"4".equals(value)) {
			this.getView().setEnable(Boolean.TRUE, new String[] { "stockadd", "stockdel" });
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "stockadd", "stockdel" });
			this.getModel().deleteEntryData(STOCKENTITY);
		}
		EntryGrid grid = this.getControl(STOCKENTITY);
		if ("5".equals(value) || "6".equals(value)) {
			setEntryIsMust(grid, STOCKENTITY, CO_STOCKNUMBER, true);
			setEntryIsMust(grid, STOCKENTITY, CO_STOCKORG, true);
		} else {
			setEntryIsMust(grid, STOCKENTITY, CO_STOCKNUMBER, false);
			setEntryIsMust(grid, STOCKENTITY, CO_STOCKORG, false);
		}
	}
	
	/**
	 * Same pattern as initStockSetting: "7" empties the grid and locks its buttons, and "8" or "9"
	 * make orderuseorg, transactproduct and transactproductname editable and required.
	 */
	private void initWorkorderSetting() {
		String value = (String) this.getModel().getValue(CO_WORKORDERRADIOGROUP);
		if (!"7".equals(value)) {
			this.getView().setEnable(Boolean.TRUE, new String[] { "workorderadd", "workorderdel" });
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "workorderadd", "workorderdel" });
			this.getModel().deleteEntryData(WORKORDERENTITY);
		}
		EntryGrid grid = this.getControl(WORKORDERENTITY);
		if ("8".equals(value) || "9".equals(value)) {
			setEntryIsMust(grid, WORKORDERENTITY, CO_ORDERUSEORG, true);
			setEntryIsMust(grid, WORKORDERENTITY, CO_TRANSACTPRODUCT, true);
			setEntryIsMust(grid, WORKORDERENTITY, CO_TRANSACTPRODUCTNAME, true);
		} else {
			setEntryIsMust(grid, WORKORDERENTITY, CO_ORDERUSEORG, false);
			setEntryIsMust(grid, WORKORDERENTITY, CO_TRANSACTPRODUCT, false);
			setEntryIsMust(grid, WORKORDERENTITY, CO_TRANSACTPRODUCTNAME, false);
		}
	}

	/**
	 * 根据发货类型，交易类型单据字段是否显示
	 */
	private void setTransTypeVisible() {
		// Rows whose bill type is "3" or "4" keep transtype editable; every other row gets the
		// cell locked and its value cleared. The column is shown if at least one row qualifies, so
		// an empty entry hides it. The row count is read from the form model, while the rows
		// themselves come from the grid model.
		EntryGrid grid = this.getControl(DELIVERYENTITY);
		IDataModel dm = grid.getModel();
		boolean showTransType = false;
		IFormView view = grid.getView();
		int rowcount = this.getModel().getEntryRowCount(DELIVERYENTITY);
		for (int i = 0; i < rowcount; i++) {
			DynamicObject delivery = dm.getEntryRowEntity(DELIVERYENTITY, i);
			String billtype = delivery.getString("billtype");
			if ("3".equals(billtype) || "4".equals(billtype)) {
				showTransType = true;
				view.setEnable(Boolean.TRUE, i, new String[] { "transtype" });
			}
			else {
				view.setEnable(Boolean.FALSE, i, new String[] { "transtype" });
				dm.setValue("transtype", null, i);
			}
		}
		view.setVisible(showTransType, new String[] { "transtype" });
	}

	/**
	 * Extra filters are appended to the lookup list's own QFilters rather than replacing them.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		if (source instanceof BasedataEdit) {
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
			List<QFilter> qFilterList = new ArrayList<QFilter>(16);
			int row = event.getRow();
			String fieldKey = ((BasedataEdit) source).getFieldKey();
			if ("biztype".equals(fieldKey)) {
				// 业务类型
				DynamicObject delivery = getEntryEntity(row, DELIVERYENTITY);
				qFilterList = getBizTypeQfilters(delivery);
			} else if ("invscheme".equals(fieldKey)) {
				// 库存业务方案
				DynamicObject delivery = getEntryEntity(row, DELIVERYENTITY);
				qFilterList = getInvschemeQfilters(delivery);
			} else if (CO_STOCKINDEX.equals(fieldKey)) {
				DynamicObject stocknumber = (DynamicObject) this.getModel().getValue(CO_STOCKNUMBER, row);
				if (stocknumber != null) {
					Set<Long> flocationidSet = new HashSet<Long>(16);
					DynamicObjectCollection entryentity = stocknumber.getDynamicObjectCollection("entryentity");
					if (entryentity != null && !entryentity.isEmpty()) {
						flocationidSet = entryentity.stream().map(p -> p.getLong("location.id")).collect(Collectors.toSet());
					}
					qFilterList.add(new QFilter("id" , "in", flocationidSet));
				}
			}
			// Only a non-empty list touches the lookup's filters.
			if (!qFilterList.isEmpty()) {
				qFilters.addAll(qFilterList);
			}
		}
	}

	/**
	 * 库存业务方案字段过滤
	 */
	private List<QFilter> getInvschemeQfilters(DynamicObject delivery) {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		String billtype = delivery.getString("billtype");
		DynamicObject biztype = delivery.getDynamicObject("biztype");

		
		
		return qFilters;
	}

	/**
	 * 业务类型字段过滤
	 */
	private List<QFilter> getBizTypeQfilters(DynamicObject delivery) {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		String billtype = delivery.getString("billtype");
		
		return qFilters;
	}

	/**
	 * 获取分录指定行的数据
	 */
	private DynamicObject getEntryEntity(int row, String entryName) {
		EntryGrid grid = this.getControl(entryName);
		IDataModel dm = grid.getModel();
		DynamicObject dynamicObject = dm.getEntryRowEntity(entryName, row);
		return dynamicObject;
	}

	/**
	 * The row defaults to the event's current row index, but when the grid has a selection, its
	 * first selected row wins. Each branch unlocks the next column in the chain and clears the
	 * values that depended on the old choice.
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		// 选择后启用下级字段并清空其值
		Object source = event.getSource();
		int index = event.getCurrentRowIndex();
		if (source instanceof BasedataEdit) {
			String fieldKey = ((BasedataEdit) source).getFieldKey();
			if (CO_STOCKORG.equals(fieldKey)) {
				EntryGrid grid = this.getControl(STOCKENTITY);
				int[] selectRows = grid.getSelectRows();
				if (selectRows != null && selectRows.length > 0) {
					index = selectRows[0];
				}
				grid.getView().setEnable(Boolean.TRUE, index, new String[] {CO_STOCKNUMBER });
				// Both the warehouse and its location are cleared, because a location picked under
				// the previous org's warehouse would no longer match.
				grid.getModel().setValue(CO_STOCKNUMBER, null, index);
				grid.getModel().setValue(CO_STOCKINDEX, null, index);
			} else if (CO_ORDERUSEORG.equals(fieldKey)) {
				EntryGrid grid = this.getControl(WORKORDERENTITY);
				int[] selectRows = grid.getSelectRows();
				if (selectRows != null && selectRows.length > 0) {
					index = selectRows[0];
				}
				grid.getView().setEnable(Boolean.TRUE, index, new String[] {CO_TRANSACTPRODUCT });
				grid.getModel().setValue(CO_TRANSACTPRODUCT, null, index);
			}else if (CO_STOCKNUMBER.equals(fieldKey)) {
				EntryGrid grid = this.getControl(STOCKENTITY);
				int[] selectRows = grid.getSelectRows();
				if (selectRows != null && selectRows.length > 0) {
					index = selectRows[0];
				}
				grid.getView().setEnable(Boolean.TRUE, index, new String[] {CO_STOCKINDEX });
				grid.getModel().setValue(CO_STOCKINDEX, null, index);
				
				// Reloads the warehouse as bd_warehouse from cache by primary key, to read its
				// location entry.
				DynamicObject stocknumber = (DynamicObject) this.getModel().getValue(CO_STOCKNUMBER, index);
				if (stocknumber != null) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(stocknumber.getPkValue(),"bd_warehouse");
					DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
					if (entryentity != null) {
						// 仅有一个可用仓位时自动带出
						List<Long> locationidList = entryentity.stream().filter(f -> "1".equals(f.getString("location.enable"))).map(m -> m.getLong("location.id")).collect(Collectors.toList());
						if (locationidList != null && locationidList.size() == 1) {
							grid.getModel().setValue(CO_STOCKINDEX, locationidList.get(0), index);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 发货类型分录是否必填
	 */
	private void initDeliveryMust() {
		EntryGrid grid = this.getControl(DELIVERYENTITY);
		String value = (String) this.getModel().getValue(DELIVERYRADIOGROUP);
		if ("2".equals(value) || "3".equals(value)) {
			setEntryIsMust(grid, DELIVERYENTITY, "billtype", true);
		} else {
			setEntryIsMust(grid, DELIVERYENTITY, "billtype", false);
		}
	}
	
	
	/**
	 * 设置单据分录是否必填
	 */
	private void setEntryIsMust(EntryGrid grid, String entityname, String fieldname, boolean flag) {
		IFormView view = grid.getView();
		int rowcount = this.getModel().getEntryRowCount(entityname);
		for (int i = 0; i < rowcount; i++) {
			view.setEnable(Boolean.valueOf(flag), i, new String[] { fieldname });
		}
		// 必填设置
		grid.setMustInput(fieldname, flag);
	}
	
	/**
	 * 发货类型设置
	 */
	private void initDeliverySetting() {
		// Modes other than "2" and "3" lock the delivery buttons and delete all delivery rows; for
		// 2 and 3 this method changes nothing.
		String value = (String) this.getModel().getValue(DELIVERYRADIOGROUP);
		if (!"2".equals(value) && !"3".equals(value)) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "deliveryadd", "deliverydel" });
			this.getModel().deleteEntryData(DELIVERYENTITY);
		}
	}
	
	/**
	 * 初始化库存状态，库存类型
	 */
    private void initStock() {
		// Both queries keep only enabled records and sort them by number, so row n of each grid is
		// filled from the n-th record in number order.
		QFilter typefilter = new QFilter("enable", "=", "1");
		QFilter statusfilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection stockstype = QueryServiceHelper.query("bd_invtype", "id,number",
				new QFilter[] { typefilter }, "number asc");
		DynamicObjectCollection statustype = QueryServiceHelper.query("bd_invstatus", "id,number",
				new QFilter[] { statusfilter }, "number asc");
		EntryGrid typegrid = this.getView().getControl(STOCKTYPEENTITY);
        EntryGrid statusgrid = this.getView().getControl(STOCKSTATUSENTITY);
        batchCreateEntryRows(statusgrid, typegrid, stockstype, statustype);
		setEntryValue(statusgrid, typegrid, stockstype, statustype);
        this.getModel().setDataChanged(false);
    }
    
    /**
     * 创建分录
     */
    private void batchCreateEntryRows(EntryGrid statusgrid, EntryGrid typegrid, 
    		DynamicObjectCollection stockstype, DynamicObjectCollection statustype) {
    	// Resizes each grid to exactly the number of queried records. For example, 3 status rows
    	// against 5 statuses creates 2 rows; 7 rows against 5 statuses deletes indexes 6 and then
    	// 5. Rows are deleted from the end so the lower indexes stay valid.
    	int statussize = this.getModel().getEntryRowCount(STOCKSTATUSENTITY);
    	int typesize = this.getModel().getEntryRowCount(STOCKTYPEENTITY);
    	if (statussize < statustype.size()) {
    		statusgrid.getModel().batchCreateNewEntryRow(STOCKSTATUSENTITY, statustype.size() - statussize);
    	}
    	for (int i = statussize - 1; i >= statustype.size(); i--) {
    		statusgrid.getModel().deleteEntryRow(STOCKSTATUSENTITY, i);
    	}
    	if (typesize < stockstype.size()) {
    		typegrid.getModel().batchCreateNewEntryRow(STOCKTYPEENTITY, stockstype.size() - typesize);
    	}
    	for (int i = typesize - 1; i >= stockstype.size(); i--) {
    		typegrid.getModel().deleteEntryRow(STOCKTYPEENTITY, i);
    	}
    }
	
	/**
     * 给分录赋值
     */
	private void setEntryValue(EntryGrid statusgrid, EntryGrid typegrid, DynamicObjectCollection stockstype,
			DynamicObjectCollection statustype) {
		setEntryGridValue(statusgrid, CO_STOCKTYPE, stockstype);
		setEntryGridValue(typegrid, CO_STOCKSTATUS, statustype);
		// Both grids are returned to their first page after being filled.
		statusgrid.setPageIndex(1);
		typegrid.setPageIndex(1);
	}

    /**
     * Writes the id of each record, in iteration order, into the given column at rows 0, 1, 2 and
     * so on of the grid's model.
     */
    private void setEntryGridValue(EntryGrid grid, String dyncolumn, DynamicObjectCollection collection) {
    	Iterator<DynamicObject> its = collection.iterator();
		int row = 0;
		while (its.hasNext()) {
			Object id = its.next().get("id");
			grid.getModel().setValue(dyncolumn, id, row++);
		}
    }
    
    
  }
