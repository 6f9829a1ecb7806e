/*
 * Drives a scheduling dialog for a forecast calculation: it fills the form from the parent's
 * custom parameters, validates the choices and hands them back to the parent. afterCreateNewData
 * loads the run type, trigger time, expiry date, repeat flag and checked weekdays or month days
 * into the model, then enables or locks the fields according to the bill status passed in.
 * propertyChanged keeps dependent fields consistent as the user edits: it resets the trigger time,
 * clears day checkboxes and hides panels. The OK and run buttons validate through validOp and
 * return a parameter map tagged with an op code, while cancel returns only the op code.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 * Bill plugin for the forecast schedule dialog; it reads its input from the show parameter's
 * custom params and returns its result through returnDataToParent.
 */
public class ForecastCalSetPlugin extends AbstractBillPlugIn {
    /**
     * Control keys of the three dialog buttons; registerListener subscribes to exactly these.
     */
    private static final String BTNCANCEL = "btncancel";

    private static final String BTNOK = "btnok";

    private static final String BTNRUNNING = "btnrunning";

    /**
     * Checkbox keys for days 1 to 31 of a month; getDays strips the one-letter prefix, so "m12"
     * becomes "12".
     */
    private static final String[] MONTHDAY = { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8",
            "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20",
            "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31" };

    /**
     * Checkbox keys for weekdays, with day7 listed first, so a returned week list puts "7" ahead
     * of the others, e.g. day7 and day2 checked gives ["7", "2"].
     */
    private static final String[] WEEKDAY =
            { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };

    /**
     * Key in the returned map holding SAVE, RUNNING or CANCEL, telling the parent which button
     * closed the dialog.
     */
    public static final String OP = "op";

    public static final int RUNNING = 1;

    public static final int CANCEL = 2;

    public static final int SAVE = 0;

    /**
     * When billstatus equals the SAVE code, the schedule fields and both action buttons are
     * enabled; any other status, including null, locks them. A "hidden" param of "0" then disables
     * OK and run regardless of status, so it must be applied after the status-based enabling.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter p = this.getView().getFormShowParameter();
        Map<String, Object> cp = p.getCustomParams();
        // 单据状态
        String billstatus = (String)cp.get("billstatus");
        boolean forbid = true;
        if (ForecastCalUtil.Billstatus.SAVE.getCode().equals(billstatus)) {
            forbid = true;
            initpages(cp, billstatus);
            forbidCons(forbid);
        } else {
            forbid = false;
            initpages(cp, billstatus);
            forbidCons(forbid);
        }
        this.getView().setEnable(Boolean.valueOf(forbid), new String[] {BTNOK});
        this.getView().setEnable(Boolean.valueOf(forbid), new String[] {BTNRUNNING});
        String hidden = p.getCustomParam("hidden");
        if ("0".equals(hidden)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {BTNOK});
            this.getView().setEnable(Boolean.FALSE, new String[] {BTNRUNNING});
        }
    }

    /**
     * Copies the parent's params into the model. A missing or empty runningtype falls back to "0".
     * predtime is copied only when it is present and not -1, the value that setCustomState uses to
     * mean no time. predtime stays editable only when the run type is not "0" and the bill status
     * is SAVE.
     */
    private void initpages(Map<String, Object> cp, String billstatus) {
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel model = this.getModel();
        String runningtype = (String)cp.get("runningtype");
        if (runningtype != null && !runningtype.equals("")) {
            model.setValue("runningtype", runningtype);
        } else {
            runningtype = "0";
            model.setValue("runningtype", "0");
        }
        TimeEdit time = fv.getControl("predtime");
        if (time != null) {
            time.setMustInput(isMust(runningtype));
        }
        boolean repeat = false;
        // The repeat flag and the mandatory state of repeattype change only when the parent
        // supplied "repeat"; otherwise repeat stays false and the repeat type is hidden below.
        if (cp.get("repeat") != null) {
            repeat = ((Boolean)cp.get("repeat")).booleanValue();
            model.setValue("repeat", Boolean.valueOf(repeat));
            ComboEdit repeatTypeEdit = fv.getControl("repeattype");
            if (repeatTypeEdit != null) {
                repeatTypeEdit.setMustInput(repeat);
            }
        }
        if (cp.get("predtime") != null && ((Integer)cp.get("predtime")).intValue() != -1) {
            model.setValue("predtime", cp.get("predtime"));
        }
        if (cp.get("losedate") != null) {
            model.setValue("losedate", cp.get("losedate"));
        }
        boolean isEnablePred = false;
        if (!"0".equals(runningtype) && ForecastCalUtil.Billstatus.SAVE.getCode().equals(billstatus)) {
            isEnablePred = true;
        }
        this.getView().setEnable(Boolean.valueOf(isEnablePred), new String[] {"predtime"});
        controlByRepeat(repeat, cp);
        this.getView().setVisible(Boolean.valueOf(repeat), new String[] {"repeattype"});
        this.getView().updateView();
    }

    /**
     * Enables or locks every schedule input together, including all 7 weekday and 31 month-day
     * checkboxes; predtime is handled separately in initpages.
     */
    private void forbidCons(boolean enable) {
        this.getView().setEnable(Boolean.valueOf(enable), new String[] {"runningtype"});
        this.getView().setEnable(Boolean.valueOf(enable), new String[] {"losedate"});
        this.getView().setEnable(Boolean.valueOf(enable), new String[] {"repeat"});
        this.getView().setEnable(Boolean.valueOf(enable), new String[] {"repeattype"});
        for (String w : WEEKDAY) {
            this.getView().setEnable(Boolean.valueOf(enable), new String[] {w});
        }
        for (String m : MONTHDAY) {
            this.getView().setEnable(Boolean.valueOf(enable), new String[] {m});
        }
    }

    /**
     * Run type "1" is the only type that requires a trigger time.
     */
    private boolean isMust(String runningtype) {
        return "1".equals(runningtype);
    }

    /**
     * daysofweek and daysofmon arrive as comma-separated numbers; for example "1,3" sets day1 and
     * day3, and "5,31" sets m5 and m31. Nothing is set when repeat is false.
     */
    private void controlByRepeat(boolean repeat, Map<String, Object> cp) {
        IDataModel model = this.getModel();
        if (repeat) {
            model.setValue("repeattype", cp.get("repeattype"));
            String week = (String)cp.get("daysofweek");
            String month = (String)cp.get("daysofmon");
            if (week != null && !week.isEmpty()) {
                String[] weeks = week.split(",");
                for (String w : weeks)
                    model.setValue("day" + w, "1");
            }
            if (month != null && !month.isEmpty()) {
                String[] months = month.split(",");
                for (String d : months)
                    model.setValue("m" + d, "1");
            }
        }
    }

    /**
     * OK and run return the same validated map, with op 0 or 1. If validation fails, the dialog
     * stays open and the notification shows. Cancel skips validation and returns only op 2.
     */
    @Override
    public void click(EventObject evt) {
        Control btn = (Control)evt.getSource();
        Map<String, Object> params = new HashMap<>();
        switch (btn.getKey()) {
            case BTNOK:
                if (validOp(params, SAVE)) {
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
                break;
            case BTNCANCEL:
                params.put(OP, CANCEL);
                this.getView().returnDataToParent(params);
                this.getView().close();
                break;
            case BTNRUNNING:
                if (validOp(params, RUNNING)) {
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
                break;
        }

    }

    /**
     * An operation keyed "btnrunning" is redirected to a programmatic click on the OK button,
     * which goes through click and so returns op SAVE.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if (StringUtils.equals(BTNRUNNING, formOperate.getOperateKey())) {
            Button button = this.getView().getControl(BTNOK);
            if (button != null) {
                button.click();
            }
        }
    }

    /**
     * Returns the numeric suffix of each checked box, cutting 3 characters for "day" keys and 1
     * for "m" keys. Each key must map to a Boolean model value, or the cast fails.
     */
    private List<String> getDays(String[] label, boolean isWeek) {
        List<String> days = new ArrayList<>();
        int sub = isWeek ? 3 : 1;
        for (String element : label) {
            boolean day = ((Boolean)this.getModel().getValue(element)).booleanValue();
            if (day) {
                days.add(element.substring(sub));
            }
        }
        return days;
    }

    private List<String> getDaysOfMonth() {
        boolean isWeek = false;
        return getDays(MONTHDAY, isWeek);
    }

    private List<String> getDaysOfWeek() {
        boolean isWeek = true;
        return getDays(WEEKDAY, isWeek);
    }

    /**
     * Each case reads only the first change-set entry as the new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "runningtype":
                String type = (String)e.getChangeSet()[0].getNewValue();
                setCustomState(isMust(type));
                break;
            case "repeat":
                boolean repeated = ((Boolean)e.getChangeSet()[0].getNewValue()).booleanValue();
                repeatedChanged(repeated);
                break;
            case "repeattype":
                repeattypechg();
                break;
            case "losedate":
                Date loseDate = (Date)e.getChangeSet()[0].getNewValue();
                // An expiry date that ForecastCalUtil.compare rates at or before the current time
                // is cleared. The null guard also lets the cleared value pass through without
                // another reset.
                if (null!=loseDate&&ForecastCalUtil.compare(loseDate, new Date(System.currentTimeMillis()))<=0) {
                    this.getModel().setValue("losedate", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any run-type change discards the old trigger time by writing -1, and predtime becomes
     * editable only for run type "1". validAndInit treats -1 as empty.
     */
    private void setCustomState(boolean isMust) {
        TimeEdit time = this.getView().getControl("predtime");
        time.setMustInput(isMust);
        this.getModel().setValue("predtime", Integer.valueOf(-1));
        this.getView().setEnable(Boolean.valueOf(isMust), new String[] {"predtime"});
    }

    /**
     * Toggling repeat unchecks every weekday and month day, so no stale selection survives, and it
     * shows or hides the repeat type and both day panels.
     */
    private void repeatedChanged(boolean repeated) {
        this.getView().setVisible(Boolean.valueOf(repeated), new String[] {"repeattype"});
        ComboEdit repeatTypeEdit = this.getView().getControl("repeattype");
        repeatTypeEdit.setMustInput(repeated);
        boolean clear = false;
        clearWeekData(clear);
        clearMonthData(clear);
        this.getView().setVisible(Boolean.valueOf(repeated), new String[] {"weekpanel"});
        this.getView().setVisible(Boolean.valueOf(repeated), new String[] {"monthpanel"});
    }

    /**
     * Switching between week and month repetition unchecks all days of both kinds, so only days
     * chosen for the new type are returned.
     */
    private void repeattypechg() {

        boolean clear = false;
        clearWeekData(clear);
        clearMonthData(clear);
    }

    private void clearWeekData(boolean clear) {
        for (String w : WEEKDAY) {
            this.getModel().setValue(w, Boolean.valueOf(clear));
        }
    }

    private void clearMonthData(boolean clear) {
        for (String m : MONTHDAY) {
            this.getModel().setValue(m, Boolean.valueOf(clear));
        }
    }

    /**
     * Without this registration, click would never fire for the three buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] {BTNOK, BTNRUNNING, BTNCANCEL});
    }

    /**
     * Returns false without touching params when validation fails. On success it fills params; the
     * days come back as lists of suffix strings, not the comma strings received in the input.
     */
    private boolean validAndInit(Map<String, Object> params) {
        IDataModel model = this.getModel();
        String runningtype = (String)model.getValue("runningtype");
        Integer pred = (Integer)model.getValue("predtime");
        // A null or negative trigger time, including the -1 reset value, counts as missing, but
        // only for run type "1".
        if ((pred == null || pred.intValue() < 0) && "1".equals(runningtype)) {
            this.getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。",
                "ForecastCalSetPlugin_0", "mmc-mds-formplugin", new Object[0]));
            return false;
        }
        if (!validDays()) {
            return false;
        }
        params.put("runningtype", runningtype);
        params.put("losedate", model.getValue("losedate"));
        params.put("repeattype", model.getValue("repeattype"));
        params.put("predtime", model.getValue("predtime"));
        params.put("repeat", model.getValue("repeat"));
        params.put("daysofweek", getDaysOfWeek());
        params.put("daysofmon", getDaysOfMonth());
        return true;
    }

    /**
     * Checked only when repeat is on: a repeat type is required, type "0" (week) needs at least
     * one weekday and type "1" (month) needs at least one month day. Other types pass without a
     * day check.
     */
    private boolean validDays() {
        IDataModel model = this.getModel();
        boolean repeat = ((Boolean)model.getValue("repeat")).booleanValue();
        if (repeat) {
            String repeattype = (String)model.getValue("repeattype");
            if (repeattype == null || "".equals(repeattype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。",
                    "ForecastCalSetPlugin_1", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
            if ("0".equals(repeattype) && getDaysOfWeek().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。",
                    "ForecastCalSetPlugin_2", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
            if ("1".equals(repeattype) && getDaysOfMonth().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。",
                    "ForecastCalSetPlugin_3", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * The op code is added only after validation succeeds, so a map that carries op always holds
     * the full set of fields.
     */
    private boolean validOp(Map<String, Object> params, int op) {
        if (!validAndInit(params))
            return false;
        params.put(OP, Integer.valueOf(op));
        return true;
    }
}
