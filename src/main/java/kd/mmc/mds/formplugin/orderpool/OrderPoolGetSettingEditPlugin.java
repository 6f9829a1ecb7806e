/*
 * Backs an order-pool fetch dialog whose single handled button, btnobtain, validates the form and
 * returns the settings to the parent with op 1. Validation requires a data source, a predtime of
 * zero or more when the running type is "1", and at least one ticked day for the chosen repeat
 * type when repeat is on. Ticked day checkboxes are reported by their numeric suffix, such as "3"
 * for day3 or "20" for m20.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 订单拉取设置
 */
public class OrderPoolGetSettingEditPlugin extends AbstractFormPlugin {

    private static final String BTNOBTAIN = "btnobtain";

    /**
     * 月周期变量名
     */
    private static final String[] MONTHDAY = new String[] {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14",
	    "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31"};

    /**
     * Weekday checkbox keys. getDays strips the "day" prefix, so day7 is reported as "7" and
     * listed first.
     */
    private static final String[] WEEKDAY = new String[] {"day7", "day1", "day2", "day3", "day4", "day5", "day6"};

    @Override
    public void registerListener(EventObject e) {
	// Only btnobtain is given a click listener here.
	super.registerListener(e);
	Button control = this.getControl(OrderPoolGetSettingEditPlugin.BTNOBTAIN);
	control.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
	Control btn = (Control)evt.getSource();
	Map<String, Object> params = new HashMap<>();
	switch (btn.getKey()) {
	case OrderPoolGetSettingEditPlugin.BTNOBTAIN:
	    // The dialog closes only after validation succeeded; otherwise it stays open showing the
	    // error.
	    if (this.validOp(params, 1)) {
		this.getView().returnDataToParent(params);
		this.getView().close();
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * op is put into params only on success.
     */
    private boolean validOp(Map<String, Object> params, int op) {
	if (!this.validAndInit(params)) {
	    return false;
	}
	params.put("op", op);
	return true;
    }

    private boolean validAndInit(Map<String, Object> params) {
	IDataModel model = this.getModel();
	DynamicObject dataConf = (DynamicObject)model.getValue("dataconf");
	if (dataConf == null) {
	    this.getView()
			.showErrorNotification(ResManager.loadKDString("数据源不能为空，请输入数据源。", "OrderPoolGetSettingEditPlugin_0", "mmc-mds-formplugin"));
	    return false;
	}
	String rt = (String)model.getValue("runningtype");
	Integer pred = (Integer)model.getValue("predtime");
	// Passes when predtime is zero or more, or when the running type is anything but "1". For
	// example, runningtype "1" with a null predtime shows the missing-time error.
	if ((null != pred && pred >= 0) || !"1".equals(rt)) {
	    if (!this.validDays()) {
		return false;
	    }
	    // The day lists are gathered and returned even when repeat is off.
	    params.put("runningtype", rt);
	    params.put("losedate", model.getValue("losedate"));
	    params.put("repeattype", model.getValue("repeattype"));
	    params.put("predtime", model.getValue("predtime"));
	    params.put("repeat", model.getValue("repeat"));
	    params.put("daysofweek", this.getDaysOfWeek());
	    params.put("daysofmon", this.getDaysOfMonth());
	    params.put("dataconf", dataConf.getPkValue());
	    return true;
	} else {
	    this.getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。", "OrderPoolGetSettingEditPlugin_1", "mmc-mds-formplugin"));
	    return false;
	}
    }

    /**
     * Days are checked only when repeat is on. An empty repeattype fails, type "0" needs a ticked
     * weekday and type "1" needs a ticked month day.
     */
    private boolean validDays() {
	IDataModel model = this.getModel();
	boolean repeat = (boolean)model.getValue("repeat");
	if (repeat) {
	    String repeattype = (String)model.getValue("repeattype");
	    if (repeattype == null || "".equals(repeattype)) {
		this.getView()
			    .showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。", "OrderPoolGetSettingEditPlugin_2", "mmc-mds-formplugin"));
		return false;
	    }
	    if ("0".equals(repeattype) && this.getDaysOfWeek().isEmpty()) {
		this.getView()
			    .showErrorNotification(
			    	ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。", "OrderPoolGetSettingEditPlugin_3", "mmc-mds-formplugin"));
		return false;
	    }
	    if ("1".equals(repeattype) && this.getDaysOfMonth().isEmpty()) {
		this.getView()
			    .showErrorNotification(
			    	ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。", "OrderPoolGetSettingEditPlugin_4", "mmc-mds-formplugin"));
		return false;
	    }
	}
	return true;
    }

    private List<String> getDays(String[] label, boolean isWeek) {
	List<String> days = new ArrayList<>();
	// substring(3) turns day5 into "5", and substring(1) turns m12 into "12".
	int sub = isWeek ? 3 : 1;
	for (String element : label) {
	    boolean day = (boolean)this.getModel().getValue(element);
	    if (day) {
		days.add(element.substring(sub));
	    }
	}
	return days;
    }

    private List<String> getDaysOfMonth() {
	return this.getDays(OrderPoolGetSettingEditPlugin.MONTHDAY, false);
    }

    private List<String> getDaysOfWeek() {
	return this.getDays(OrderPoolGetSettingEditPlugin.WEEKDAY, true);
    }

}
