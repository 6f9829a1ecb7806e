/*
 * Backs a popup form that collects a run setting (run type, run time, lose date and an optional
 * weekly or monthly repeat with chosen days) and hands the choices back to the form that opened
 * it. afterCreateNewData seeds the model from the opener's custom parameters, then locks or
 * unlocks the inputs and the OK and running buttons by billstatus and the "hidden" flag.
 * propertyChanged keeps dependent fields in step while the user edits. On OK or running,
 * validAndInit checks the values and fills a map that, with an "op" code (0 OK, 1 running, 2
 * cancel), is returned to the parent before the view closes.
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
import kd.mmc.mds.common.util.CalcuColumns;

public class PurDyLockUIPlugin extends AbstractBillPlugIn {

    private static final String BTNCANCEL = "btncancel";
    private static final String BTNOK = "btnok";
    private static final String BTNRUNNING = "btnrunning";

    /**
     * One boolean field per day of the month; getDays strips the one-letter "m" prefix, so a
     * ticked "m15" is reported as "15".
     */
    private static final String[] MONTHDAY = {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10",
            "m11", "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20",
            "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30",
            "m31"};

    /**
     * One boolean field per weekday, keyed "day" plus a number as controlByRepeat writes them;
     * getDays strips the three-letter prefix, and because "day7" comes first a ticked day7 is
     * listed before any other day.
     */
    private static final String[] WEEKDAY = {"day7", "day1", "day2", "day3", "day4", "day5", "day6"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String billstatus = (String) customParams.get("billstatus");
        // Both branches overwrite this value, so forbid ends up true only when billstatus equals
        // the SAVE code; it drives the field lock in forbidCons and the state of the OK and
        // running buttons.
        boolean forbid = true;
        if (CalcuColumns.Billstatus.SAVE.getCode().equals(billstatus)) {
            forbid = true;
            initpages(customParams, billstatus);
            forbidCons(forbid);
        } else {
            forbid = false;
            initpages(customParams, billstatus);
            forbidCons(forbid);
        }
        this.getView().setEnable(forbid, new String[]{BTNOK});
        this.getView().setEnable(forbid, new String[]{BTNRUNNING});
        String hidden = formShowParameter.getCustomParam("hidden");
        // A "hidden" value of "0" disables both buttons whatever billstatus says, leaving cancel
        // as the only way out.
        if ("0".equals(hidden)) {
            this.getView().setEnable(false, new String[]{BTNOK});
            this.getView().setEnable(false, new String[]{BTNRUNNING});
        }
    }

    /**
     * Copies runningtype, repeat, predtime and losedate from the parameters into the model and
     * sets which of those fields are required, enabled and visible.
     */
    private void initpages(Map<String, Object> customParams, String billstatus) {
        IFormView view = this.getView();
        if (view == null) {
            return;
        }
        IDataModel model = this.getModel();
        String runningtype = (String) customParams.get("runningtype");
        if ((runningtype != null) && (!runningtype.equals(""))) {
            model.setValue("runningtype", runningtype);
        } else {
            // A missing or empty run type falls back to "0"; the local variable is updated too,
            // because isMust and isEnablePred below read it.
            runningtype = "0";
            model.setValue("runningtype", "0");
        }
        // 预约方式为限制预约时，预约时间必填
        TimeEdit time = view.getControl("predtime");
        if (time != null) {
            time.setMustInput(isMust(runningtype));
        }

        boolean repeat = false;
        if (customParams.get("repeat") != null) {
            repeat = (Boolean) customParams.get("repeat");
            model.setValue("repeat", repeat);
            // 控制输入框是否必填
            ComboEdit repeatTypeEdit = view.getControl("repeattype");
            if (repeatTypeEdit != null) {
                repeatTypeEdit.setMustInput(repeat);
            }
        }
        // A predtime of -1 means no time chosen and leaves the field empty; setCustomState writes
        // the same -1 and validAndInit rejects it when the run type is "1".
        if ((customParams.get("predtime") != null) && ((Integer) customParams.get("predtime") != -1)) {
            model.setValue("predtime", customParams.get("predtime"));
        }

        if (customParams.get("losedate") != null) {
            model.setValue("losedate", customParams.get("losedate"));
        }
        boolean isEnablePred = false;
        // The time is editable only for a non-"0" run type on a SAVE-status bill; for example run
        // type "1" with any other status stays disabled even though it is required.
        if ((!"0".equals(runningtype)) && CalcuColumns.Billstatus.SAVE.getCode().equals(billstatus)) {
            isEnablePred = true;
        }
        getView().setEnable(isEnablePred, new String[]{"predtime"});

        // Day ticks are written before repeattype visibility is set and the view is refreshed, so
        // the refresh shows them.
        controlByRepeat(repeat, customParams);
        this.getView().setVisible(repeat, new String[]{"repeattype"});
        this.getView().updateView();
    }

    /**
     * predtime is not in this list; its enabled state is set separately in initpages and
     * setCustomState.
     */
    private void forbidCons(boolean enable) {
        getView().setEnable(enable, new String[]{"runningtype"});
        getView().setEnable(enable, new String[]{"losedate"});
        getView().setEnable(enable, new String[]{"repeat"});
        getView().setEnable(enable, new String[]{"repeattype"});
        for (String w : WEEKDAY) {
            getView().setEnable(enable, new String[]{w});
        }
        for (String m : MONTHDAY) {
            getView().setEnable(enable, new String[]{m});
        }
    }

    /**
     * 根据预约方式判断预约时间是否必填
     *
     * @param runningtype 预约方式，1 时必填
     */
    private boolean isMust(String runningtype) {
        return "1".equals(runningtype);
    }

    /**
     * The day parameters are comma-separated numbers: "1,3" ticks day1 and day3, and "7" ticks
     * day7. Nothing is written when repeat is false.
     */
    private void controlByRepeat(boolean repeat, Map<String, Object> customParams) {
        IDataModel model = this.getModel();
        if (repeat) {
            model.setValue("repeattype", customParams.get("repeattype"));

            // 初始化页面天数据
            String week = (String) customParams.get("daysofweek");
            String month = (String) customParams.get("daysofmon");
            if ((week != null) && (!week.isEmpty())) {
                String[] weeks = week.split(",");
                for (String w : weeks) {
                    model.setValue("day" + w, "1");
                }
            }
            if ((month != null) && (!month.isEmpty())) {
                String[] months = month.split(",");
                for (String d : months) {
                    model.setValue("m" + d, "1");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();

        Map<String, Object> params = new HashMap<>();
        // OK and running validate first and leave the view open if validation fails, since
        // validAndInit has already shown the error; cancel returns op 2 without validating.
        switch (btn.getKey()) {
            case BTNOK:
                if (validOp(params, 0)) {
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
                break;
            case BTNCANCEL:
                params.put("op", 2);
                this.getView().returnDataToParent(params);
                this.getView().close();
                break;
            case BTNRUNNING:
                if (validOp(params, 1)) {
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // When the btnrunning operation runs through the form's operation pipeline, the OK
        // button's click is fired as well.
        if (StringUtils.equals(BTNRUNNING, formOperate.getOperateKey())) {
            Button button = this.getView().getControl(BTNOK);
            if (button != null) {
                button.click();
            }
        }
    }


    /**
     * Returns the suffixes of the ticked fields in label-array order, cutting 3 characters for
     * week keys ("day7" to "7") and 1 for month keys ("m15" to "15").
     */
    private List<String> getDays(String[] label, boolean isWeek) {
        List<String> days = new ArrayList<>();
        int sub = isWeek ? 3 : 1;
        for (String element : label) {
            boolean day = (boolean) this.getModel().getValue(element);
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

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "runningtype": {
                // Every run-type change resets predtime to -1; the field is required and enabled
                // only for type "1".
                String type = (String) e.getChangeSet()[0].getNewValue();
                setCustomState(isMust(type));
                break;
            }
            case "repeat": {
                boolean repeated = (Boolean) e.getChangeSet()[0].getNewValue();
                repeatedChanged(repeated);
                break;
            }
            case "repeattype": {
                repeattypechg();
                break;
            }
            case "losedate": {
                Date loseDate = (Date) e.getChangeSet()[0].getNewValue();
                // A lose date equal to or earlier than now is cleared, so only future dates are
                // kept; the null written back fails the null check when the change fires again.
                if (null != loseDate && (CalcuColumns.compare(loseDate,
                        new Date(System.currentTimeMillis())) <= 0)) {
                    this.getModel().setValue("losedate", null);
                }

                break;
            }
            default:
                break;
        }
    }

    private void setCustomState(boolean isMust) {
        TimeEdit time = this.getView().getControl("predtime");
        time.setMustInput(isMust);
        this.getModel().setValue("predtime", -1);
        this.getView().setEnable(isMust, new String[]{"predtime"});
    }

    private void repeatedChanged(boolean repeated) {
        this.getView().setVisible(repeated, new String[]{"repeattype"});
        ComboEdit repeatTypeEdit = this.getView().getControl("repeattype");
        repeatTypeEdit.setMustInput(repeated);
        // 重复选项变化视为参数重置，清除已选的天数据
        boolean clear = false;
        clearWeekData(clear);
        clearMonthData(clear);
        // The week and month panels follow the repeat flag together with repeattype.
        this.getView().setVisible(repeated, new String[]{"weekpanel"});
        this.getView().setVisible(repeated, new String[]{"monthpanel"});
    }

    /**
     * 时间重复类型变化，把上次的选中情况清除，避免冲突
     */
    private void repeattypechg() {
        boolean clear = false;
        clearWeekData(clear);
        clearMonthData(clear);
    }

    /**
     * Writes the given value to every week field; the callers in this class pass false.
     */
    private void clearWeekData(boolean clear) {
        for (String w : WEEKDAY) {
            this.getModel().setValue(w, clear);
        }
    }

    private void clearMonthData(boolean clear) {
        for (String m : MONTHDAY) {
            this.getModel().setValue(m, clear);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these three buttons reach click.
        this.addClickListeners(new String[]{BTNOK, BTNRUNNING, BTNCANCEL});
    }

    /**
     * 验证输入参数，并初始化用户选择参数。
     */
    private boolean validAndInit(Map<String, Object> params) {
        IDataModel model = this.getModel();

        String runningType = (String) model.getValue("runningtype");
        Integer predTime = (Integer) model.getValue("predtime");
        // Passes when the run type is not "1", or when predtime is non-null and at least 0; for
        // example type "1" with predtime -1 shows the error.
        if (!((predTime != null) && (predTime >= 0) || !"1".equals(runningType))) {
            this.getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。",
                    "PurDyLockUIPlugin_0", "mmc-mds-formplugin"));
            return false;
        }

        if (!validDays()) {
            return false;
        }
        // The keys match those initpages reads, except that the days are returned as lists of
        // numbers rather than comma-separated strings.
        params.put("runningtype", runningType);
        params.put("losedate", model.getValue("losedate"));
        params.put("repeattype", model.getValue("repeattype"));
        params.put("predtime", model.getValue("predtime"));
        params.put("repeat", model.getValue("repeat"));
        params.put("daysofweek", getDaysOfWeek());
        params.put("daysofmon", getDaysOfMonth());
        return true;
    }

    private boolean validDays() {
        IDataModel model = this.getModel();
        boolean repeat = (Boolean) model.getValue("repeat");
        if (repeat) {
            // Repeat type "0" needs at least one week day and "1" at least one month day; any
            // other non-empty type passes without a day check.
            String repeattype = (String) model.getValue("repeattype");
            if (repeattype == null || "".equals(repeattype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。",
                        "PurDyLockUIPlugin_1", "mmc-mds-formplugin"));
                return false;
            }
            if ("0".equals(repeattype) && getDaysOfWeek().isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。", "PurDyLockUIPlugin_2", "mmc-mds-formplugin"));
                return false;
            } else if ("1".equals(repeattype) && getDaysOfMonth().isEmpty()) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。",
                        "PurDyLockUIPlugin_3", "mmc-mds-formplugin"));
                return false;
            }
        }
        return true;
    }

    private boolean validOp(Map<String, Object> params, int op) {
        if (!validAndInit(params)) {
            return false;
        }
        // op is 0 for OK and 1 for running.
        params.put("op", op);
        return true;
    }
}
