/*
 * Supports the purchase quota allocation list. After data binds, it reads the showMode custom
 * parameter from the form show parameter, stores it in the page cache under the same key and
 * passes it to statuchange. The other overrides defer to the base list plugin.
 */
package kd.mmc.mds.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * <b>采购配额分配列表插件</b>
 */
public class PurQuotaAllocateListPlugin extends AbstractListPlugin {

    private static final String CO_CREATEORG = "org";

    private static final String CO_USEORG = "useorg";

    private static final String CO_ALLOCATEORG = "allocateorg";

    private static final String ENT_STRUCT_ORG = "bos_org_structure";

    private static final String BILL_ENTRY = "entryentity";

    private static final String ACTION_SUBMIT = "submit";

    private static final String CO_QUOTAMOD = "quotamod";

    private static final String KEY_SHOWMODE = "showMode";

    private static final String CO_QUOTATYPE = "quotatype";

    private static final String CO_MATERIAL = "material";

    private static final String CO_BILLSTATUS = "billstatus";
    
    private static final String CO_ENABLE = "enable";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterBindData(EventObject data) {
    	FormShowParameter showParameter = this.getView().getFormShowParameter();

    	// Cached before the base binding runs, so later handlers on this page can read the mode
    	// from the cache.
    	String showMode = (String)showParameter.getCustomParam(KEY_SHOWMODE);
    	this.getPageCache().put(KEY_SHOWMODE, showMode);
    	statuchange(showMode);
    	
    	super.afterBindData(data);
    }
    
    /**
     * 计算当前日期（不含时间）
     */
    public void statuchange(String showMode) {
    	// Formatting the current time as yyyy-MM-dd and parsing it back gives midnight of today in
    	// the default time zone; if parsing fails, the current time is kept.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式  
    	Date now = new Date(); 
        String cdate = sdf.format(now);	   
    	Date comp = null;
		try {
			comp = sdf.parse(cdate);
		} catch (ParseException e) {
			 comp = now;
		}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        FormOperate operate = (FormOperate) e.getSource();

        super.beforeDoOperation(e);

    }

}
