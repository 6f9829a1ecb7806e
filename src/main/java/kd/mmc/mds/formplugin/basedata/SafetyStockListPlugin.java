/*
 * Shows a safety-stock list in which each row gets twelve monthly quantity columns, c0 to c11, for
 * the current month and the eleven after it. A custom data provider, attached when the plugin
 * initializes, loads each page normally and then fills those columns from a single query against
 * T_MDS_SAFESTK_ENTITY on the scm route. packageData shows rows of type C with a zero-decimal
 * unit. The "brower" operation opens mds_safety_conditon for the successfully processed ids, and
 * closing it with data opens mds_safety_numbs with that data.
 */
package kd.mmc.mds.formplugin.basedata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;

public class SafetyStockListPlugin extends AbstractListPlugin{

    private static final int CTHIDE = 10;
    private static final int CTSHOW = 63;
    /**
     * Route name passed to DBRoute for the monthly quantity query.
     */
    private static final String DBROUTEKEY = "scm";
    private static final String EXPORT_ACTION = "exportlistbyselectfields";

    public void initialize() {
        // Runs once per view, so every page the list loads goes through CustomListDataProvider.
        addExecutionListDataProvider();
    }


    private void addExecutionListDataProvider() {
        BillList list = getView().getControl("billlistap");
        // Without the billlistap control the list keeps its default provider and gets no monthly
        // columns.
        if (list == null) {
            return;
        }
        IFormView parentView = getView();
        // The factory captures this view, so each provider it creates belongs to this form.
        list.addCreateListDataProviderListener((e) ->e.setListDataProvider(new CustomListDataProvider(parentView)));
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
		// Null return data means the condition dialog was closed without returning anything, so no
		// second dialog opens.
		if (returnData!= null && "mds_safety_conditon".equals(closedCallBackEvent.getActionId())) {
			FormShowParameter showParameter = new FormShowParameter();
			CloseCallBack closeCallBack = new CloseCallBack(this,"mds_safety_numbs");
			showParameter.setFormId("mds_safety_numbs");
			showParameter.setCloseCallBack(closeCallBack);
			// Whatever the condition dialog returned is passed unchanged as the custom parameters
			// of mds_safety_numbs.
			showParameter.setCustomParams(returnData);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

	public void packageData(PackageDataEvent e) {
		DynamicObject rowdata = e.getRowData();
		String saftytype = rowdata.getString("saftytype");//补充标准
		if ("C".equals(saftytype)) {
			//按0位小数的单位显示数量
			DynamicObject baseunit = rowdata.getDynamicObject("unit");
			if(baseunit == null) {
				return;
			}
			// A new unit object of the same type replaces the row's unit, so the shared unit
			// object keeps its own precision and only this row displays with zero decimals.
			DynamicObject cloneObject = ORM.create().newDynamicObject(baseunit.getDynamicObjectType());
			cloneObject.set("precision", 0);//精度
			cloneObject.set("precisionaccount", 1);//精度核算方式
			cloneObject.set("conversiontype", 1);//转换方式
			cloneObject.set("number", baseunit.get("number"));
			cloneObject.set("name", baseunit.get("name"));
			rowdata.set("unit", cloneObject);
		}
	}


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate op = (FormOperate) args.getSource();
        if ("submit".equals(op.getOperateKey())) {
        	final BillList list = this.getView().getControl("billlistap");
        	list.getSelectedRows();
        } else if(EXPORT_ACTION.equals(op.getOperateKey())) {
            
        } 
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operatekey = args.getOperateKey();
    	if ("brower".equals(operatekey)) {
    		OperationResult result = args.getOperationResult();
    		// Only primary keys the operation succeeded on are sent, under the parameter key
    		// "ids".
    		List<Object> ids = result.getSuccessPkIds();
    		Map<String, Object> paramMap = new HashMap<String, Object>();
    		paramMap.put("ids", ids);
    		FormShowParameter showParameter = new FormShowParameter();
			CloseCallBack closeCallBack = new CloseCallBack(this,"mds_safety_conditon");
			showParameter.setFormId("mds_safety_conditon");
			showParameter.setCustomParams(paramMap);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
    }
    

	class CustomListDataProvider extends ListDataProvider {

    	private final IFormView parentView;
        public CustomListDataProvider(IFormView parentView) {
            this.parentView = parentView;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection cols = super.getData(start, limit);

            // The month list is built from the current date on every page load, so the columns
            // follow the calendar.
            List<Date> monList = monthList(new Date());
            // An empty page skips the query entirely.
            if (cols == null || cols.isEmpty()) {
            	initDynamicColumnName(monList,null);
                return cols;
            }
            // The page's primary keys become a comma-separated IN list; for example, ids 101 and
            // 102 give "fid in (101,102)".
            List<String> ids = new ArrayList<>();
            for (DynamicObject col : cols) {
            	ids.add(col.getPkValue().toString());
            }
            DataSet monsOfQtys = DB.queryDataSet("db_SafetyStockListPlugin", new DBRoute(DBROUTEKEY), selected(monList,String.join(",", ids)));
            DataSet copy = monsOfQtys.copy();
            // initDynamicColumnName reads a copy that is closed right away, and monsOfQtys is
            // iterated in the loop below.
            initDynamicColumnName(monList,copy);
            copy.close();
            /**
             * cols 空判断
             */
            DataEntityPropertyCollection properties = cols.isEmpty() ? null : cols.getDynamicObjectType().getProperties();
            // Each query row is matched by id to its list row by a linear scan. A record with
            // several entry rows yields several query rows, and each one sets only its positive
            // columns, so entries for month 2 and month 5 together fill both c2 and c5 on one list
            // row.
            while (monsOfQtys.hasNext()) {
            	Row row = monsOfQtys.next();
                for (DynamicObject co : cols) {
                	if(co.get("id").equals(row.get("fid"))){
                		setListField(properties,co,"c0",row.get("c0"));
                		setListField(properties,co,"c1",row.get("c1"));
                		setListField(properties,co,"c2",row.get("c2"));
                		setListField(properties,co,"c3",row.get("c3"));
                		setListField(properties,co,"c4",row.get("c4"));
                		setListField(properties,co,"c5",row.get("c5"));
                		setListField(properties,co,"c6",row.get("c6"));
                		setListField(properties,co,"c7",row.get("c7"));
                		setListField(properties,co,"c8",row.get("c8"));
                		setListField(properties,co,"c9",row.get("c9"));
                		setListField(properties,co,"c10",row.get("c10"));
                		setListField(properties,co,"c11",row.get("c11"));
                		break;
                	}
                }
            }
            monsOfQtys.close();
            return cols;
        }
        //动态时间索引
        private List<Date> monthList(Date cmon) {
            List<Date> monList = new ArrayList<>(11);
            if (cmon == null) {
                return new ArrayList<>();
            }
            for (int i = 0; i <= 11; i++) {
                Calendar c = Calendar.getInstance();
                c.setTime(cmon);
                c.add(Calendar.MONTH, i);
                monList.add(c.getTime());
            }
            return monList;
        }
        private void initDynamicColumnName(List<Date> monList,DataSet dataSet) {
        	// Keeps only the positive quantities of the copied result, keyed by column name.
        	Map<String, BigDecimal> maps = createMap(dataSet);
        	String columHeadCap = "decimallistcolumnap";
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		
			Collections.sort(monList);
		
		}
        
        /**
         * Builds one CASE column per month, named c0 to c11. Column c i holds fqtys when the
         * entry's fdatenode equals that month as yyyy-MM text, and 0 otherwise. An empty month
         * list yields an empty string.
         */
        private String selected(List<Date> monList,String ids) {
	       	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
	       	if (!monList.isEmpty()) {
		       	StringBuilder sb = new StringBuilder();
				sb.append("select fid,");
				int i = 0;
				for (Date d : monList ) {
					String dstr = sdf.format(d);
					// A comma follows every column except the one at index 11, which matches the
					// twelve dates monthList produces.
					if (i < 11) {
						sb.append("case fdatenode when '").append(dstr).append("' then fqtys else 0 end c").append(i).append(',');
					} else {
						sb.append("case fdatenode when '").append(dstr).append("' then fqtys else 0 end c").append(i);
					}
					i++;
				}
				sb.append(" from T_MDS_SAFESTK_ENTITY");
				sb.append(" where fid in (").append(ids).append(')');
				return sb.toString();
	       	}
	       	return "";
	       }
        
        /**
         * Scans every row and every field except fid. When several rows have a positive value in
         * the same column, the last one read stays in the map.
         */
        private Map<String, BigDecimal> createMap(DataSet dataSet) {
            // 将查询结果中大于0的数量按列名放入Map，key:columnName, value:AmountCol
            Map<String, BigDecimal> maps = new HashMap<String, BigDecimal>();
            if (dataSet != null) {
            	RowMeta rowMeta = dataSet.getRowMeta();
                int fieldCount = rowMeta.getFieldCount();
            	Iterator<Row> iterator = dataSet.iterator();
            	while(iterator.hasNext()) {
            		Row row = iterator.next();
	            	for (int i = 0; i < fieldCount; i++) {
	            		BigDecimal qty = row.getBigDecimal(rowMeta.getFieldName(i));
	            		if (!"fid".equalsIgnoreCase(rowMeta.getFieldName(i)) && qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
	            			maps.put(rowMeta.getFieldName(i),qty);
	            		}
	            	}
            	}
            	
            }
            return maps;
        }
    }
    
    /**
     * Writes only when the list row's type has the property and the value is above zero, so nulls,
     * zeros and negatives leave an earlier value in place. The value must be a BigDecimal.
     */
    protected void setListField(DataEntityPropertyCollection properties,DynamicObject co, String listQty,Object value) {
    	if (properties.containsKey(listQty) && value != null && ((BigDecimal)value).compareTo(BigDecimal.ZERO) > 0) {
    		co.set(listQty, value);
    	}
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Returns early on a null event, an empty item key or a cancelled click, and does nothing
        // further after these checks.
        if (evt == null) {
            return;
        }
        // 获取单击操作标识
        String itemKey = evt.getItemKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        
        if (evt.isCancel()) {
            return;
        }
    }

}
