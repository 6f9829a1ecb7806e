/*
 * List form plugin for product family records. On first load it caps the grid at 100 rows per
 * page, and it swaps in ProductFamilyProvider so listed rows get their derived columns. It
 * rewrites filters on the plan-mode column to a material plan path. The new and edit operations,
 * and double-clicking a row, open a modal edit form. When that form closes, the plugin runs the
 * operation key the form returns. Export rows are filled with the same derived values through
 * ProductFamilyCommons before they are written out.
 */
package kd.mmc.mds.formplugin.basedata.productfamily;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

import org.apache.commons.collections4.MapUtils;

public class ProductFamilyListPlugin extends AbstractListPlugin {

    /** 新增按钮的唯一标识 */
    private static final String TBL_NEW = "tblnew";
    /** 修改按钮的唯一标识 */
    private static final String TBL_MODIFY = "tblmodify";
	private static final String MDS_PRODUCTFAMILY ="mds_productfamily"; 
	private static final String MDS_PRODUCTFAMILY_EDIT ="mds_productfamily_edit";
	private static final String FIELD_MATERIELITEM = "materielitem";// 产品
	private static final String FIELD_MATERIELPBOM = "materielpbom";// 基事件
	private static final String FIELD_PRODUCTFAMILY = "productfamily";// 产品族
	private static final String FIELD_PLANUSER = "planuser";// 归档计划员
	private static final String FIELD_SUPMODEL = "supmodel";// 产品线-供计划模式
	private static final String FIELD_PLANUSERCODE = "planusercode";// 归档计划员-工号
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
	/**
	 * 物料计划归档日期 = 产品归档日期
	 */
	public static final String SHOW_APPROVEDATE = "approvedateshow";
	/**
	 * 数据列表控件标识
	 */
	private static final String CTL_BILLLIST = "billlistap";
	
    @Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The page cache flag "isFirstLoad2" is separate from the "isFirstLoad" flag used in
		// initialize, so each hook applies the row cap only on its first run for this page.
		String isFirstLoad = this.getView().getPageCache().get("isFirstLoad2");
		if (!"0".equals(isFirstLoad)) {
			BillList list = this.getView().getControl(CTL_BILLLIST);
			AbstractGrid.GridState state = list.getEntryState();
			// The cap only ever lowers the page size. For example, 500 rows per page becomes 100,
			// while 50 is left as it is.
			if (state != null && state.getPageRows().intValue() > 100) {
				state.setPageRows(100);
			}
			this.getView().getPageCache().put("isFirstLoad2", "0");
		}
	}
	
    
    @Override
	public void initialize() {
		String isFirstLoad = this.getView().getPageCache().get("isFirstLoad");
		if (!"0".equals(isFirstLoad)) {
			BillList list = this.getView().getControl(CTL_BILLLIST);
			AbstractGrid.GridState state = list.getEntryState();
			if (state != null && state.getPageRows().intValue() > 100) {
				state.setPageRows(100);
			}
			this.getView().getPageCache().put("isFirstLoad", "0");
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The custom provider fills the product family, plan mode and plan user code columns after
		// each page is fetched.
		args.setListDataProvider(new ProductFamilyProvider());
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		if(filters!=null) {
			for(int i=0;i<filters.size();i++) {
				QFilter filter = filters.get(i);
				// A filter on supmodel is redirected to materialplan.manufacture.demandmodel, and
				// its nested filters are redirected too, so the condition is evaluated against the
				// material plan's demand model.
				if(filter!=null && FIELD_SUPMODEL.equals(filter.getProperty())) {
					filter.__setProperty("materialplan.manufacture.demandmodel"); 
					List<QFilter.QFilterNest> nests = filter.getNests(true);
					if(nests!=null && !nests.isEmpty()) {
						for(QFilter.QFilterNest qFilterNest:nests) {
							qFilterNest.getFilter().__setProperty("materialplan.manufacture.demandmodel"); 
						}
					}
					filters.set(i, filter);
				}else if(filter!=null && FIELD_PRODUCTFAMILY.equals(filter.getProperty())){
					//产品线-产品族
					ProductFamilyCommons.reloadProductfamily();
				}
			}
		}
		e.getQFilters();
	}
		
   @Override
   public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    	args.getQfilters();
    	super.filterContainerBeforeF7Select(args);
   }
    
    // 按钮事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operate = formOperate.getOperateKey();
        // The new operation opens a blank edit form. Edit opens the form only when the operation
        // reported at least one successful primary key.
        if ("newdata".equalsIgnoreCase(operate)) {
            addData();
        } else if ("edit".equalsIgnoreCase(operate)) {
        	List<Object> listPkId = args.getOperationResult().getSuccessPkIds();
            if(listPkId.size() > 0) {
            	//成功编辑
            	editData();
            }
        }
    }
    //双击单据选择行，修改
    public void listRowDoubleClick(ListRowClickEvent evt) {
    	//当前用户
		long userId = RequestContext.get().getCurrUserId();
    	// Checks the current user's permission on the product family entity for the given
    	// permission item. When it passes, the double-clicked row's primary key is opened in the
    	// edit form. Otherwise an error notification about the missing modify permission is shown.
    	boolean check = PermissionServiceHelper.checkPermission(userId, "mds", MDS_PRODUCTFAMILY,"4715a0df000000ac");
    	 if(check) {
    	    	evt.getCurrentListSelectedRow();
    			ListSelectedRow row = evt.getCurrentListSelectedRow();
    			Object pk = row.getPrimaryKeyValue();
    			openEditForm(pk);
    	 }else {
    		 this.getView().showErrorNotification(ResManager.loadKDString("您没有“产品族定义”的“修改”操作的功能权限。", "ProductFamilyListPlugin_0", "mmc-mds-formplugin", new Object[0]));
    	 }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) { 
        String actionId = closedCallBackEvent.getActionId();
        // The edit form is always opened with TBL_MODIFY as its callback action id, so closes
        // after both new and edit arrive through this branch.
        if (TBL_NEW.equals(actionId) || TBL_MODIFY.equals(actionId)) {
        	//从closedCallBackEvent对象中取返回值
			Map<String, Object> returnData =(Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData != null) {
            	//取出返回的操作类型
				String operation = MapUtils.getString(returnData, "operation", "refresh");
                getView().invokeOperation(operation);
            }
        }
    }
    public void afterQueryOfExport(AfterQueryOfExportEvent e){
    	// Export rows are filled from the row's product and base event, which gives the exported
    	// columns the same derived values as the on-screen list.
    	DynamicObject[] rows = e.getQueryValues();
    	for(DynamicObject row:rows){
    		DynamicObject materielitem = row.getDynamicObject(FIELD_MATERIELITEM);
    		DynamicObject materielpbom = row.getDynamicObject(FIELD_MATERIELPBOM);
    		//产品线-产品族
    		String productfamily = ProductFamilyCommons.getProductfamily(materielitem);
    		row.set(FIELD_PRODUCTFAMILY, productfamily);
    		//产品归档计划员
    		DynamicObject planuser = ProductFamilyCommons.getPlanUser(materielitem);
    		row.set(FIELD_PLANUSER, planuser);
    		//供计划模式
    		String supmodel = ProductFamilyCommons.getSupmodel(materielitem);
    		row.set(FIELD_SUPMODEL,supmodel);
    		//归档计划员-工号
    		String planUserCode = ProductFamilyCommons.getPlanUserCode(materielitem);
    		row.set(FIELD_PLANUSERCODE, planUserCode);
    		//产品内码展示
    		String offeringName = ProductFamilyCommons.getOffering(materielitem);
    		row.set(SHOW_OFFERING, offeringName);
    		//基事件名称
    		String pbomname = ProductFamilyCommons.getPbomname(materielpbom);
    		row.set(SHOW_PBOMNAME, pbomname);
    		//产品名称
    		String itemname = ProductFamilyCommons.getItemname(materielitem);
    		row.set(SHOW_ITEMNAME, itemname);
    		//物料计划归档日期
    		if(materielitem!=null) {
    			Date approvedate = materielitem.getDate("approvedate");
    			row.set(SHOW_APPROVEDATE, approvedate);
    		}
    	}
    }
    /**
		 * 打开编辑界面
		 */
	private void openEditForm(Object pk) {
		//新建一个Map对象放入参数
		Map<String,Object> map = new HashMap();
		//新建FormShowParameter对象
		FormShowParameter showParameter = new FormShowParameter();
		//将操作类型放入到参数中，在编辑页面通过它判断返回
		map.put("operation", TBL_MODIFY);
		// A null primary key opens the form in add mode, with no pkValue parameter. A non-null key
		// is passed to the form as pkValue and given the modify caption.
		if (pk != null) {
			map.put("pkValue", pk);
			showParameter.setCaption(ResManager.loadKDString("修改", "ProductFamilyListPlugin_1", "mmc-mds-formplugin", new Object[0]));
		} else {
			showParameter.setCaption(ResManager.loadKDString("新增", "ProductFamilyListPlugin_2", "mmc-mds-formplugin", new Object[0]));
		}
		showParameter.setFormId(MDS_PRODUCTFAMILY_EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//设置弹出页面关闭后的回调事件，参数一为回调函数所在实现类对象，参数二为actionId操作类型
		showParameter.setCloseCallBack(new CloseCallBack(this, ProductFamilyListPlugin.TBL_MODIFY));
		showParameter.setCustomParams(map);
		getView().showForm(showParameter);
	}
    
   /**
    * 编辑
    */
	private void editData() {
		// getDataPk has already shown a tip whenever it returns null, so a null here just ends the
		// edit silently.
		Object pk = getDataPk();
		if (pk == null) {
			return;
		}
		openEditForm(pk);
	}

	/**
	 * 新增
	 */
	private void addData() {
		openEditForm(null);
	}

	/**
	 * 获取数据列表选中行的主键
	 */
	private Object getDataPk() {
		IFormView fv = this.getView();
		BillList list = fv.getControl(CTL_BILLLIST);
		// 这里简单通过单选框进行选择就可以了
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// No selection and a multi-row selection each show a tip and return null, so only a single
		// selected row yields a key.
		if (selectedRows == null || selectedRows.size() == 0) {
			fv.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ProductFamilyListPlugin_3", "mmc-mds-formplugin", new Object[0]));
			return null;
		}

		if (selectedRows.size() > 1) {
			fv.showTipNotification(ResManager.loadKDString("只能选择一行进行操作。", "ProductFamilyListPlugin_4", "mmc-mds-formplugin", new Object[0]));
			return null;
		}
		ListSelectedRow row = selectedRows.get(0);
		Object pk = row.getPrimaryKeyValue();
		return pk;
	}	

}
