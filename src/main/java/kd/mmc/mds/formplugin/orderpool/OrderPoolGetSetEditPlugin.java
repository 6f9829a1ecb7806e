/*
 * Backs a dialog for editing an order-pool fetch setting. When opened with an "id" custom
 * parameter, it loads that mds_orderpoolsetdata record into the form and ticks the weekday or
 * month-day checkboxes named in its stored comma lists. Field changes keep the form consistent:
 * the running type decides whether predtime is required and resets it to -1, changing repeat or
 * repeattype unticks every day checkbox, and a past losedate is blanked. OK and obtain run
 * validOp, which fills a map with the settings and op 0 or 1 and returns it to the parent. Cancel
 * returns op 2 without any checks.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class OrderPoolGetSetEditPlugin extends AbstractBillPlugIn {

    private static final String BTNCANCEL = "btncancel";
    private static final String BTNOK = "btnok";

    /**
     * 月周期变量名
     */
    private static final String[] MONTHDAY = new String[] {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14",
	    "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31"};

    /**
     * Weekday checkbox keys. getDays reports the digit after "day", which is also the form used in
     * the stored daysofweek list, so day7 becomes "7". The array order only sets the order of the
     * returned list.
     */
    private static final String[] WEEKDAY = new String[] {"day7", "day1", "day2", "day3", "day4", "day5", "day6"};

    private static final String BTNOBTAIN = "btnobtain";

    private static final String RUNNINGTYPE = "runningtype";

    private static final String PREDTIME = "predtime";

    private static final String REPEAT = "repeat";

    private static final String LOSEDATE = "losedate";

    private static final String REPEATTYPE = "repeattype";

    @Override
    public void afterCreateNewData(EventObject e) {
	super.afterCreateNewData(e);
	FormShowParameter p = this.getView().getFormShowParameter();
	Map<String, Object> params = p.getCustomParams();
	// Without an id the dialog starts as a new, empty setting and nothing is loaded.
	if (params.get("id") == null) {
	    return;
	}
	Object pk = params.get("id");
	this.initData(pk);
    }

    private void initData(Object pk) {
	DynamicObject settingData = BusinessDataServiceHelper.loadSingle(pk, "mds_orderpoolsetdata");
	IDataModel model = this.getModel();
	model.setValue(RUNNINGTYPE, settingData.get(RUNNINGTYPE));
	model.setValue(PREDTIME, settingData.get(PREDTIME));
	model.setValue(REPEAT, settingData.get(REPEAT));
	model.setValue(LOSEDATE, settingData.get(LOSEDATE));
	model.setValue("dataconf", settingData.get("dataconf"));
	if (settingData.getBoolean(REPEAT)) {
	    model.setValue(REPEATTYPE, settingData.getString(REPEATTYPE));
	    // The days are ticked only after repeattype has been written, because a repeattype change
	    // runs repeattypechg, which unticks every day checkbox.
	    if ("0".equals(settingData.getString(REPEATTYPE))) {
		String daysOfWeek = settingData.getString("daysofweek");
		// A stored list such as "1,3" ticks day1 and day3. daysofmon below works the same way with
		// the m prefix, so "15" ticks m15.
		String[] days = daysOfWeek.split(",");
		for (int i = 0; i < days.length; i++) {
		    model.setValue("day" + days[i], Boolean.TRUE);
		}

	    } else if ("1".equals(settingData.getString(REPEATTYPE))) {
		String daysOfMonth = settingData.getString("daysofmon");
		String[] days = daysOfMonth.split(",");
		for (int i = 0; i < days.length; i++) {
		    model.setValue("m" + days[i], Boolean.TRUE);
		}
	    }
	}
    }

    /**
     * Unticks all 31 month-day boxes, so days left over from the other repeat mode never reach
     * validDays or the returned map.
     */
    private void clearMonthData() {
	for (String m : OrderPoolGetSetEditPlugin.MONTHDAY) {
	    this.getModel().setValue(m, Boolean.FALSE);
	}
    }

    private void clearWeekData() {
	for (String w : OrderPoolGetSetEditPlugin.WEEKDAY) {
	    this.getModel().setValue(w, Boolean.FALSE);
	}
    }

    /**
     * OK and obtain close the dialog only when validation passes; otherwise it stays open and
     * shows the error.
     */
    @Override
    public void click(EventObject evt) {
	Control btn = (Control)evt.getSource();
	Map<String, Object> params = new HashMap<>();
	switch (btn.getKey()) {
	case OrderPoolGetSetEditPlugin.BTNOK:
	    if (this.validOp(params, 0)) {
		this.getView().returnDataToParent(params);
		this.getView().close();
	    }
	    break;
	case OrderPoolGetSetEditPlugin.BTNCANCEL:
	    // Cancel skips validation and returns only op 2.
	    params.put("op", 2);
	    this.getView().returnDataToParent(params);
	    this.getView().close();
	    break;
	case OrderPoolGetSetEditPlugin.BTNOBTAIN:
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
     * Collects the suffixes of ticked checkboxes in label order. Weekday keys lose the
     * three-letter "day" prefix and month keys lose the "m", so ticked day2 and m31 give "2" and
     * "31".
     */
    private List<String> getDays(String[] label, boolean isWeek) {
	List<String> days = new ArrayList<>();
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
	return this.getDays(OrderPoolGetSetEditPlugin.MONTHDAY, false);
    }

    private List<String> getDaysOfWeek() {
	return this.getDays(OrderPoolGetSetEditPlugin.WEEKDAY, true);
    }

    /**
     * True only when the value parses to 1. With running type "1", predtime becomes mandatory and
     * editable; any other value disables it.
     */
    private boolean isMust(String value) {
	return (Integer.parseInt(value) == 1) ? true : false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
	String name = e.getProperty().getName();
	switch (name) {
	case RUNNINGTYPE:
	    String type = (String)e.getChangeSet()[0].getNewValue();
	    this.setCustomState(this.isMust(type));
	    break;
	case REPEAT:
	    // Turning repeat on or off also makes repeattype required or optional, and discards any
	    // ticked days.
	    boolean repeated = (boolean)e.getChangeSet()[0].getNewValue();
	    this.repeatedChanged(repeated);
	    break;
	case REPEATTYPE:
	    this.repeattypechg();
	    break;
	case LOSEDATE:
	    Date lost = (Date)e.getChangeSet()[0].getNewValue();
	    // A losedate that CalcuColumns.compare puts at or before the current moment is rejected by
	    // clearing the field.
	    if (null != lost && CalcuColumns.compare(lost, new Date(System.currentTimeMillis())) <= 0) {
		this.getModel().setValue(LOSEDATE, null);
	    }
	default:
	    break;
	}
    }

    @Override
    public void registerListener(EventObject e) {
	addClickListeners(new String[] {BTNOK, OrderPoolGetSetEditPlugin.BTNOBTAIN, OrderPoolGetSetEditPlugin.BTNCANCEL});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    private void repeatedChanged(boolean repeated) {
	ComboEdit repeatTypeEdit = this.getView().getControl(REPEATTYPE);
	repeatTypeEdit.setMustInput(repeated);
	this.clearWeekData();
	this.clearMonthData();
    }

    private void repeattypechg() {
	this.clearWeekData();
	this.clearMonthData();
    }

    private void setCustomState(boolean isMust) {
	TimeEdit time = this.getView().getControl(PREDTIME);
	time.setMustInput(isMust);
	// predtime is reset to -1 on every running type change. With running type "1", that value
	// fails the pred >= 0 check in validAndInit until a real time is chosen.
	this.getModel().setValue(PREDTIME, -1);
	this.getView().setEnable(isMust, new String[] {PREDTIME});
    }

    /**
     * First requires a data source. The entry is then accepted when predtime is zero or more or
     * the running type is not "1"; for example, running type "1" with predtime -1 reports a
     * missing scheduled time. On success it writes every setting, both day lists and the data
     * source primary key into params.
     */
    private boolean validAndInit(Map<String, Object> params) {
	IDataModel model = this.getModel();
	String rt = (String)model.getValue(RUNNINGTYPE);
	Integer pred = (Integer)model.getValue(PREDTIME);
	DynamicObject dataConf = (DynamicObject)model.getValue("dataconf");
	if (dataConf == null) {
	    this.getView()
			.showErrorNotification(ResManager.loadKDString("数据源不能为空，请输入数据源。", "OrderPoolGetSetEditPlugin_0", "mmc-mds-formplugin"));
	    return false;
	}
	if ((null != pred && pred >= 0) || !"1".equals(rt)) {
	    if (!this.validDays()) {
		return false;
	    }
	    params.put(RUNNINGTYPE, rt);
	    params.put(LOSEDATE, model.getValue(LOSEDATE));
	    params.put(REPEATTYPE, model.getValue(REPEATTYPE));
	    params.put(PREDTIME, model.getValue(PREDTIME));
	    params.put(REPEAT, model.getValue(REPEAT));
	    params.put("daysofweek", this.getDaysOfWeek());
	    params.put("daysofmon", this.getDaysOfMonth());
	    params.put("dataconf", dataConf.getPkValue());
	    return true;
	} else {
	    this.getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。", "OrderPoolGetSetEditPlugin_1", "mmc-mds-formplugin"));
	    return false;
	}
    }

    /**
     * Runs only when repeat is on. repeattype must be set, type "0" needs at least one weekday
     * ticked and type "1" at least one month day; any other repeattype passes.
     */
    private boolean validDays() {
	IDataModel model = this.getModel();
	boolean repeat = (boolean)model.getValue(REPEAT);
	if (repeat) {
	    String repeattype = (String)model.getValue(REPEATTYPE);
	    if (repeattype == null || "".equals(repeattype)) {
		this.getView()
			    .showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。", "OrderPoolGetSetEditPlugin_2", "mmc-mds-formplugin"));
		return false;
	    }
	    if ("0".equals(repeattype) && this.getDaysOfWeek().isEmpty()) {
		this.getView()
			    .showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。", "OrderPoolGetSetEditPlugin_3", "mmc-mds-formplugin"));
		return false;
	    }
	    if ("1".equals(repeattype) && this.getDaysOfMonth().isEmpty()) {
		this.getView()
			    .showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。", "OrderPoolGetSetEditPlugin_4", "mmc-mds-formplugin"));
		return false;
	    }
	}
	return true;
    }

    /**
     * op is added only after validation succeeds, so a failed check leaves params without op and
     * the caller keeps the dialog open.
     */
    private boolean validOp(Map<String, Object> params, int op) {
	if (!this.validAndInit(params)) {
	    return false;
	}
	params.put("op", op);
	return true;
    }
}
