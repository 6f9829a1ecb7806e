/*
 * Drives a dialog that edits snapshot rules and requirement types and hands the result back to the
 * form that opened it. afterCreateNewData reads the caller's custom params (billstatus,
 * runningtype, hidden, openType) to set initial values, enablement and visibility. propertyChanged
 * reacts to edits of the running type, repeat flag, repeat type, lose date and snapshot type by
 * showing, hiding, requiring or clearing the dependent fields. beforeF7Select narrows the
 * requirement-type lookups by the chosen snapshot type and the caller's entity number. A click on
 * the save-and-run button validates the form and collects its values into a map that returns to
 * the parent with op 1, while cancel returns op 2 and does no validation.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * 功能描述： 快照规则及要货类型UI处理
 */
public class FastPhotoSetPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    // 取消
    private static final String BTNCANCEL = "btncancel";
    // 确认
    private static final String BTNOK = "btnok";
    // 保存运算
    private static final String BTNRUNNING = "btnrunning";

    // 需求类型_反查
    private static final String REQTYPE1 = "reqtype1";

    // 需求类型_正查
    private static final String REQTYPE2 = "reqtype2";

    // 状态
    private static final String STATUS = "status";

    // 是否启用
    private static final String ENABLE = "enable";

    // 版本类型
    private static final String VERTYPE = "vertype";

    // 主键Id
    private static final String ID = "id";

    // 快照类型
    private static final String FASTPHOTOTYPE = "fastphototype";

    private static final String PROJNAME = "mmc-mds-formplugin";

    // 每月天字段
    private static final String[] MONTHDAY = {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31"};

    // 每周天字段
    private static final String[] WEEKDAY = {"day7", "day1", "day2", "day3", "day4", "day5", "day6"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 控件监听
        this.addClickListeners(BTNRUNNING, BTNCANCEL);

        // 添加反查F7监听
        BasedataEdit reqType1Edit = this.getView().getControl(REQTYPE1);
        // 添加正查F7监听
        BasedataEdit reqType2Edit = this.getView().getControl(REQTYPE2);
        if (reqType1Edit != null) {
            reqType1Edit.addBeforeF7SelectListener(this);
        }
        if (reqType2Edit != null) {
            reqType2Edit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取录单参数
        FormShowParameter p = getView().getFormShowParameter();
        Map<String, Object> cp = p.getCustomParams();
        String billstatus = (String) cp.get("billstatus");

        // Used as an enable flag: true enables the running-type, repeat and day controls and the
        // run button, unless "hidden" below turns the button off.
        boolean forbid = true;
        initpages(cp, billstatus);
        forbidCons(forbid);
        getView().setEnable(forbid, new String[]{BTNRUNNING});
        // hidden为0时禁用保存运算
        String hidden = p.getCustomParam("hidden");
        // A "hidden" value of "0" overrides the enable just applied and disables save-and-run.
        if ("0".equals(hidden)) {
            getView().setEnable(false, new String[]{BTNRUNNING});
        }
        // The initial state matches the "mds_vrds" branch of chgStype: reqtype1 hidden and
        // reqtype2 mandatory.
        this.getView().setVisible(false, REQTYPE1);

        MulBasedataEdit reqType2Edit = this.getView().getControl(REQTYPE2);
        reqType2Edit.setMustInput(true);

        // 修改
        String openType = p.getCustomParam("openType");
        // When opened for edit, the snapshot type is locked, which also keeps the visibility of
        // the requirement-type fields fixed.
        if ("edit".equals(openType)) {
            this.getView().setEnable(false, FASTPHOTOTYPE);

        }

    }

    /**
     * A missing or empty "runningtype" param defaults to "0" and is written to the model. For
     * example, runningtype "1" with a saved billstatus enables "predtime", while runningtype "0"
     * keeps it disabled whatever the status.
     */
    private void initpages(Map<String, Object> cp, String billstatus) {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IDataModel model = getModel();
        // 初始值
        String runningtype = (String) cp.get("runningtype");
        if (runningtype == null || runningtype.equals("")) {
            runningtype = "0";
            model.setValue("runningtype", "0");
        } else {
            model.setValue("runningtype", runningtype);
        }

        boolean flag = false;

        boolean isEnablePred = false;
        if (!"0".equals(runningtype) && CalcuColumns.Billstatus.SAVE.getCode().equals(billstatus)) {
            isEnablePred = true;
        }

        getView().setEnable(isEnablePred, "predtime");

        // flag is always false here, so these four fields start hidden until setCustomState or
        // repeatedChanged shows them.
        getView().setVisible(flag, "repeattype", "predtime", "losedate", "repeat");
        getView().updateView();
    }

    /**
     * 禁用或启用控件
     *
     * @param enable 是否／否
     */
    private void forbidCons(boolean enable) {
        this.getView().setEnable(enable, "runningtype");
        this.getView().setEnable(enable, "losedate");
        this.getView().setEnable(enable, "repeat");
        this.getView().setEnable(enable, "repeattype");
        for (String w : WEEKDAY) {
            this.getView().setEnable(enable, w);
        }
        for (String m : MONTHDAY) {
            this.getView().setEnable(enable, m);
        }
    }

    /**
     * Only the running type "1" counts as requiring an appointment time.
     */
    private boolean isMust(String runningtype) {
        return "1".equals(runningtype);
    }

    /**
     * 按钮点击
     */
    public void click(EventObject evt) {

        // Filled by the chosen branch and returned to the parent. When validOp fails, the dialog
        // stays open with the error notification that the validation showed.
        HashMap<String, Object> params = new HashMap<>();
        Control btn = (Control) evt.getSource();
        switch (btn.getKey()) {
            case BTNCANCEL:
                params.put("op", 2);
                getView().returnDataToParent(params);
                getView().close();
                break;
            case BTNRUNNING:
                if (validOp(params, 1)) {
                    getView().returnDataToParent(params);
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作前的处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    /**
     * 取周内天或是月内天，并封装成字符串list返回
     *
     * @param labels 类型
     * @return 字符串list返回
     */
    private List<String> getDays(String[] labels, boolean isWeek) {
        List<String> days = new ArrayList<>();
        // Prefix length to strip: 3 for "day" keys, 1 for "m" keys.
        int sub = isWeek ? 3 : 1;
        for (String label : labels) {
            // Each label names a boolean checkbox field in the model.
            boolean day = (boolean) getModel().getValue(label);
            if (day) {
                days.add(label.substring(sub));
            }
        }
        return days;
    }

    /**
     * 获取月内天
     *
     * @return list字符串
     */
    private List<String> getDaysOfMonth() {
        boolean isWeek = false;
        return getDays(MONTHDAY, isWeek);
    }

    /**
     * 获取周内天
     *
     * @return list字符串
     */
    private List<String> getDaysOfWeek() {
        boolean isWeek = true;
        return getDays(WEEKDAY, isWeek);
    }

    /**
     * 字段修改联动处理
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "runningtype":
                // Reads the new value from the first change-set entry; the other branches below do
                // the same.
                String type = (String) e.getChangeSet()[0].getNewValue();
                this.setCustomState(isMust(type));
                break;
            case "repeat":
                boolean repeated = (boolean) e.getChangeSet()[0].getNewValue();
                this.repeatedChanged(repeated);
                break;
            case "repeattype":
                repeattypechg();
                break;
            case "losedate":
                Date loseDate = (Date) e.getChangeSet()[0].getNewValue();
                // A lose date that CalcuColumns.compare ranks at or before the current time is
                // cleared at once.
                if (null != loseDate && CalcuColumns.compare(loseDate, new Date(System.currentTimeMillis())) <= 0) {
                    getModel().setValue("losedate", null);
                }
                break;
            case FASTPHOTOTYPE://快照类型值变更
                this.chgStype(e);
                break;
            default:
                break;
        }
    }

    /**
     * "mds_vrds" clears and hides reqtype1 and makes reqtype2 mandatory and visible, and
     * "mds_dmtp" does the reverse. Any other type leaves both fields as they were.
     */
    private void chgStype(PropertyChangedArgs e) {
        String type = (String) e.getChangeSet()[0].getNewValue();
        MulBasedataEdit reqType2Edit = this.getView().getControl(REQTYPE2);
        MulBasedataEdit reqType1Edit = this.getView().getControl(REQTYPE1);
        if ("mds_vrds".equals(type)) {
            this.getModel().setValue(REQTYPE1, null);
            reqType2Edit.setMustInput(true);
            reqType1Edit.setMustInput(false);
            this.getView().setEnable(true, REQTYPE2);
            this.getView().setVisible(true, REQTYPE2);
            this.getView().setEnable(false, REQTYPE1);
            this.getView().setVisible(false, REQTYPE1);
        } else if ("mds_dmtp".equals(type)) {
            this.getModel().setValue(REQTYPE2, null);
            reqType1Edit.setMustInput(true);
            reqType2Edit.setMustInput(false);
            this.getView().setEnable(false, REQTYPE2);
            this.getView().setVisible(false, REQTYPE2);
            this.getView().setVisible(true, REQTYPE1);
            this.getView().setEnable(true, REQTYPE1);
        }
    }

    /**
     * 自定义状态处理，即提前预警时间等，开关重复
     */
    private void setCustomState(boolean isMust) {
        // For runningtype "1", predtime starts at 0 and is shown. Otherwise predtime is set to -1,
        // which validAndInit later sends as 0, and the lose date and repeat flag are reset and
        // hidden.
        if (isMust) {
            // runningtype =  "1" 时
            this.getModel().setValue("predtime", 0);
        } else {
            this.getModel().setValue("predtime", -1);
            this.getModel().setValue("losedate", null);
            this.getModel().setValue("repeat", false);
        }
        this.getView().setEnable(isMust, "predtime");
        this.getView().setVisible(isMust, new String[]{"predtime", "losedate", "repeat"});
    }

    /**
     * 重复运算点击状态变换时
     *
     * @param repeated 重复changed
     */
    private void repeatedChanged(boolean repeated) {
        // The repeat type is shown and required only while repeat is on. Every day checkbox is
        // unchecked whether repeat turns on or off, and the week and month panels follow the flag.
        this.getView().setVisible(repeated, "repeattype");
        ComboEdit repeatTypeEdit = this.getView().getControl("repeattype");
        repeatTypeEdit.setMustInput(repeated);
        boolean clear = false;
        this.clearWeekData(clear);
        this.clearMonthData(clear);

        this.getView().setVisible(repeated, "weekpanel");
        this.getView().setVisible(repeated, "monthpanel");
    }

    /**
     * 重复运算类型changed，清空周月内天数据
     */
    private void repeattypechg() {
        // Switching between week and month unchecks every day, so days chosen under the old type
        // are not carried into the new one.
        boolean clear = false;
        this.clearWeekData(clear);
        this.clearMonthData(clear);
    }

    /**
     * 清空周内天数据
     */
    private void clearWeekData(boolean clear) {
        // The argument is the value written to each checkbox; callers pass false, which unchecks
        // them.
        for (String w : WEEKDAY) {
            this.getModel().setValue(w, clear);
        }
    }

    /**
     * 清空月内天数据
     */
    private void clearMonthData(boolean clear) {
        for (String m : MONTHDAY) {
            this.getModel().setValue(m, clear);
        }
    }


    /**
     * 零散数据初始化（预测时间等）和校验
     */
    private boolean validAndInit(Map<String, Object> params) {
        // All checks run before anything is written to params, so a failed check returns false
        // with params untouched. The checks run in order: appointment time for runningtype "1",
        // repeat days, then snapshot type.
        IDataModel model = getModel();

        String runningtype = (String) model.getValue("runningtype");

        Integer pred = (Integer) model.getValue("predtime");
        if ((pred == null || pred < 0) && "1".equals(runningtype)) {
            this.getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。", "FastPhotoSetPlugin_0", PROJNAME));
            return false;
        }
        if (!this.validDays()) {
            return false;
        }
        if (model.getValue(FASTPHOTOTYPE) == null || "".equals(model.getValue(FASTPHOTOTYPE))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择快照类型。", "FastPhotoSetPlugin_4", PROJNAME));
            return false;
        }

        params.put("runningtype", runningtype);
        Set<String> idList = new HashSet<>();
        // Requirement ids come from reqtype1 by default and from reqtype2 when the snapshot type
        // is "mds_vrds". Each row's "fbasedataid" primary key is added to a set, so duplicates
        // collapse.
        DynamicObjectCollection typeColl = (DynamicObjectCollection) model.getValue(REQTYPE1);
        if ("mds_vrds".equals(model.getValue(FASTPHOTOTYPE).toString())) {
            typeColl = (DynamicObjectCollection) model.getValue(REQTYPE2);
        }
        typeColl.forEach(tcoll -> idList.add(tcoll.getDynamicObject("fbasedataid").getPkValue().toString()));
        params.put("reqtype", idList);
        params.put("fastphototype", model.getValue(FASTPHOTOTYPE));

        params.put("coverflag", model.getValue("coverflag"));

        params.put("losedate", model.getValue("losedate"));

        params.put("repeattype", model.getValue("repeattype"));

        // 预测时间
        Object value = model.getValue("predtime");
        // An empty value or the -1 set by setCustomState is sent as 0, and any other value is
        // passed through.
        if (value != null && !"".equals(value.toString()) && !"-1".equals(value.toString())) {

            params.put("predtime", model.getValue("predtime"));
        } else {
            params.put("predtime", 0);
        }

        params.put("repeat", model.getValue("repeat"));
        // Lists of stripped day numbers, for example ["1","3"] for week or ["15"] for month.
        params.put("daysofweek", this.getDaysOfWeek());
        params.put("daysofmon", this.getDaysOfMonth());

        return true;
    }

    /**
     * 重复运算，周月内天数据校验
     *
     * @return true or false
     */
    private boolean validDays() {
        // Days are checked only when repeat is on. Repeat type "0" needs at least one week day,
        // "1" needs at least one month day, and other non-empty types pass.
        IDataModel model = getModel();
        boolean repeat = (boolean) model.getValue("repeat");
        if (repeat) {
            String repeattype = (String) model.getValue("repeattype");
            if (repeattype == null || "".equals(repeattype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。", "FastPhotoSetPlugin_1", PROJNAME));
                return false;
            }
            if ("0".equals(repeattype) && this.getDaysOfWeek().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。", "FastPhotoSetPlugin_2", PROJNAME));
                return false;
            }
            if ("1".equals(repeattype) && this.getDaysOfMonth().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。", "FastPhotoSetPlugin_3", PROJNAME));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验并初始化等
     *
     * @param op 操作标识
     * @return true or false
     */
    private boolean validOp(Map<String, Object> params, int op) {
        if (!this.validAndInit(params)) {
            return false;
        }
        // op is added only after validation has filled params; the click handler uses 1 for
        // save-and-run.
        params.put("op", op);
        return true;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 根据选择快照类型，过滤对应的需求类型
        String name = e.getProperty().getName();
        // Without a snapshot type, the lookup is cancelled with an error. Otherwise both fields
        // are limited to status "C" and enable "1", and reqtype2 under "mds_vrds" gets the further
        // filters below.
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        List<QFilter> qFilterList = new ArrayList<>(16);
        Object stype = this.getModel().getValue(FASTPHOTOTYPE);
        if (stype == null || "".equals(stype.toString())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择快照类型。", "FastPhotoSetPlugin_4", PROJNAME));
            e.setCancel(true);
        } else {
            qFilterList.add(new QFilter(STATUS, "=", "C"));
            qFilterList.add(new QFilter(ENABLE, "=", "1"));
            if (REQTYPE2.equals(name) && "mds_vrds".equals(stype)) {
                FormShowParameter fsp = this.getView().getFormShowParameter();
                String entityNumber = fsp.getCustomParam("entityNumber");
                // When the caller passed "fcvrnnumId", the lookup is pinned to that single record
                // id.
                Long fcvrnnumId = fsp.getCustomParam("fcvrnnumId");
                if (fcvrnnumId != null) {
                    qFilterList.add(new QFilter(ID, "=", fcvrnnumId));
                }
                // Tests whether each literal contains the caller's entityNumber. For example,
                // "mds_forecastplandata" fails the first test, passes the second and adds vertype
                // "0", and an entity matching none of the three adds no vertype filter.
                if ("mds_mdsplandata".contains(entityNumber)) {
                    qFilterList.add(new QFilter(VERTYPE, "=", "1"));
                } else if ("mds_forecastplandata".contains(entityNumber)) {
                    qFilterList.add(new QFilter(VERTYPE, "=", "0"));
                } else if ("mds_dpsplandata".contains(entityNumber)) {
                    qFilterList.add(new QFilter(VERTYPE, "=", "2"));
                }
            }
            // The new filters are appended in place to the lookup's existing filter list, and
            // nothing is added when that list is null.
            if (qFilters != null && !qFilterList.isEmpty()) {
                qFilters.addAll(qFilterList);
            }

        }

    }
}
