/*
 * List data provider that fetches a page through the base provider and then fills in three derived
 * columns on each row. It takes each row's product material and gets the product family, plan mode
 * and plan user code from ProductFamilyCommons. The rows are changed in place and then returned.
 */
package kd.mmc.mds.formplugin.basedata.productfamily;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

/**
 * 列表数据取数：按产品补充产品族、供计划模式、归档计划员工号
 */
public class ProductFamilyProvider extends ListDataProvider {
	private static final String FIELD_MATERIELITEM = "materielitem";// 产品
	private static final String FIELD_PRODUCTFAMILY = "productfamily";// 产品族
	private static final String FIELD_PLANUSER = "planuser";// 归档计划员
	private static final String FIELD_SUPMODEL = "supmodel";// 供计划模式
	private static final String FIELD_PLANUSERCODE = "planusercode";// 归档计划员-工号
	@Override
	public DynamicObjectCollection getData(int startIndex, int pageSize) {
		DynamicObjectCollection rows = super.getData(startIndex, pageSize);
        // An empty page is returned as is, because the property check below needs a first row.
        if(rows.isEmpty()) {
        	return rows;
        }
        // The first row's entity type is used to check that both the product and product family
        // properties exist. If either is missing, the page is returned unmodified.
        DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
        if(!properties.containsKey(FIELD_MATERIELITEM)) {
        	return rows;
        }
        if(!properties.containsKey(FIELD_PRODUCTFAMILY)) {
        	return rows;
        }
        
        // Each row is updated in place, so the caller gets the same collection back with the
        // derived values set.
        for (DynamicObject row : rows) {
        	//产品
    		DynamicObject materielitem = row.getDynamicObject(FIELD_MATERIELITEM);
    		//产品线-产品族
    		String productfamily = ProductFamilyCommons.getProductfamily(materielitem);
    		row.set(FIELD_PRODUCTFAMILY, productfamily);
    		//供计划模式
    		String supmodel = ProductFamilyCommons.getSupmodel(materielitem);
    		row.set(FIELD_SUPMODEL,supmodel);
    		//归档计划员-工号
    		String planUserCode =  ProductFamilyCommons.getPlanUserCode(materielitem);
    		row.set(FIELD_PLANUSERCODE, planUserCode);
    	}
        
        
        
        return rows;
	}

}
