/*
 * Drives the purchase calculation bill for demand plans, where the source type field stype (0, 1,
 * 2 or 3) decides several things: the source name caption, the entity written into sourcetype,
 * whether setoffverid and billstatuscheckbox are shown, and which filters are added to each F7
 * picker. afterBindData applies these view states when a bill loads, and propertyChanged applies
 * them again on each edit, while the date, deduct, BOM and quota handlers keep dependent fields
 * consistent. The settings button opens a settings form through CalcuColumns. closedCallBack
 * copies the returned schedule onto the bill, puts 'save' or 'rn' into the page cache under op and
 * saves. afterDoOperation then passes that op to CalcuColumns.exec for the successful save and
 * clears it.
 */
package kd.mmc.mds.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * @Description 采购计算-需求计划
 */
public class PurCalcsDemandPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Group number used by the source-name F7 filter whenever stype is anything but the forecast
     * value 2.
     */
    private static final String IMDS = "1";

    /**
     * Entity written into sourcetype when stype is 0 or 2.
     */
    private static final String VRDS = "mds_vrds";

    /**
     * Plan relation entity: written into sourcetype for stype 1, and loaded in f7BeforePV to read
     * the target version number it stores.
     */
    private static final String FCCORL = "mds_corl";

    /**
     * Filter path on a listed record's group number, used by both the source-name and the
     * target-version pickers.
     */
    private static final String GTYPE = "group.number";

    /**
     * Field read from a loaded plan relation record; its value is matched against target-version
     * numbers.
     */
    private static final String VRDSTYPE = "tgtvrnnum.number";

    /**
     * Toolbar item key handled in itemClick to open the settings form.
     */
    private static final String BTNSET = "calculatesetting";

    /**
     * Operation key that, in afterDoOperation, opens mds_planexec in a new main tab.
     */
    private static final String BTNRUN = "calculating";

    /**
     * Group number that every target-version picker requires, whatever stype is.
     */
    private static final String XQJH_GLGX = "1";

    /**
     * Group number the source-name picker requires when stype is 2.
     */
    private static final String IFORECAST = "0"; // forecast type

    /**
     * Resource project passed to each ResManager lookup in this class.
     */
    private static final String PROJNAME = "mmc-mds-formplugin";

    private static final String KEY_QUOTA = "isquota";

    /**
     * Custom parameter set to MDS when the source-name list is opened for a plan relation.
     */
    private static final String KEY_SHOWMODE = "showMode";

    /**
     * Source type field; its value picks the branch in captions, filters and visibility throughout
     * the class.
     */
    private static final String C_STYPE = "stype";

    private static final String C_SOURCETYPE = "sourcetype";

    private static final String C_SOURCENAME = "sourcename";

    private static final String C_PLANGRP = "plangrp";

    /**
     * Target version field; it filters the source-name picker and the planning group picker, and
     * changing it clears the source name.
     */
    private static final String C_PREDVERSION = "predversion";

    /**
     * Setoff version field, shown only while stype is 3.
     */
    private static final String C_SETOFFVERID = "setoffverid";

    private static final String C_DEDUCT = "deduct";

    private static final String C_BOM = "bomtype";

    private static final String C_OPENLV = "openlv";

    /**
     * deduct_h and deduct_t are both reset to 0 whenever deduct changes.
     */
    private static final String C_DEDUCTH = "deduct_h";

    private static final String C_DEDUCTT = "deduct_t";

    private static final String C_ISQUOTA = "isquota";

    /**
     * Shown only while isquota is true, both on load and on edit.
     */
    private static final String C_DUMMYSITE = "dummysite";

    /**
     * stype value for a demand-plan source; one of the two values that show billstatuscheckbox.
     */
    private static final String FIXED_XQJH = "0"; // need type

    /**
     * stype value for a forecast source; switches the source-name group filter to IFORECAST.
     */
    private static final String FIXED_YCBB = "2"; // forecast type

    /**
     * stype value for a setoff source; the only value that shows setoffverid and filters its
     * picker.
     */
    private static final String FIXED_CJJG = "3"; // setoff type


    /**
     * Toolbar item keys, also matched as operation keys in afterDoOperation.
     */
    private static final String BAR_ENABLE = "enable";

    private static final String BAR_DISABLE = "disable";


    private static final String KEY_ENABLE = "enable";

    private static final String KEY_DISABLE = "disable";

    /**
     * Number field compared in the target-version filter.
     */
    private static final String C_NUMBER = "number";


    /**
     * Applies view state from the stored bill on load, because the propertyChanged handlers only
     * run on edits: dummysite follows isquota, setoffverid follows stype, and the source-name
     * caption and status checkbox are set for the stored type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean isquota = this.getView().getModel().getDataEntity().getBoolean(C_ISQUOTA);
        if (isquota) {
            this.getView().setVisible(true, C_DUMMYSITE);
        } else {
            this.getView().setVisible(false, C_DUMMYSITE);
        }

        // A value outside 0..3, or an empty one, leaves the source-name caption unchanged but
        // still hides both setoffverid and billstatuscheckbox.
        String type = this.getView().getModel().getDataEntity().getString(C_STYPE);
        if (!FIXED_CJJG.equals(type)) {
            this.getView().setVisible(false, C_SETOFFVERID);
        } else {
            this.getView().setVisible(true, C_SETOFFVERID);
        }

        BasedataEdit baseEdit = (BasedataEdit) this.getView().getControl(C_SOURCENAME);
        if (FIXED_XQJH.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划", "PurCalcsDemandPlanPlugin_0",
                    PROJNAME, new Object[] {})));
        }
        else if ("1".equals(type)) {

            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("计划关联关系",
                    "PurCalcsDemandPlanPlugin_1", PROJNAME, new Object[] {})));
        }
        else if (FIXED_YCBB.equals(type)) {

            baseEdit.setCaption(
                    new LocaleString(ResManager.loadKDString("预测", "PurCalcsDemandPlanPlugin_2", PROJNAME, new Object[] {})));
        }
        else if (FIXED_CJJG.equals(type)) {

            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测冲减定义", "PurCalcsDemandPlanPlugin_3",
                    PROJNAME, new Object[] {})));
        }

        changeBillStatusCheckbox(type);

        // calstatus A enables the enable item and disables the disable item; any other non-null
        // value does the reverse, and null leaves both items as the view set them.
        String enable = (String) this.getModel().getValue("calstatus");
        if (enable != null) {
            if ("A".equals(enable)) {
                this.getView().setEnable(true, new String[] {BAR_ENABLE});
                this.getView().setEnable(false, new String[] {BAR_DISABLE});
            } else {
                this.getView().setEnable(false, new String[] {BAR_ENABLE});
                this.getView().setEnable(true, new String[] {BAR_DISABLE});
            }
        }

    }

    /**
     * Runs after an operation finishes: successful enable or disable operations flip the toolbar
     * items, save passes the pending action to CalcuColumns.exec, and calculating opens the
     * execution form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        String operateKey = e.getOperateKey();

        // A successful disable calls setViewStyle with 0, which enables the enable item again; a
        // successful enable does the reverse.
        if (StringUtils.equals(BAR_DISABLE, operateKey) && e.getOperationResult().isSuccess()) {
            setViewStyle("0");
        }
        if (StringUtils.equals(BAR_ENABLE, operateKey) && e.getOperationResult().isSuccess()) {
            setViewStyle("1");
        }

        if ("save".equals(e.getOperateKey())) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                // closedCallBack sets this to 'save' or 'rn' just before saving; for a save not
                // started from the settings form it holds the empty string left by an earlier
                // save, or nothing yet.
                String op = this.getPageCache().get("op");

                DynamicObject bill = getModel().getDataEntity();

                IFormView view = this.getView();

                // The ordinal of XQJH_CAL tells CalcuColumns.exec which kind of calculation this
                // bill runs.
                int calctype = CalcuColumns.Caltype.XQJH_CAL.ordinal();

                CalcuColumns.exec(op, bill, view, calctype);
            }
            // Cleared whether or not the save succeeded, so the next plain save does not repeat
            // the action.
            this.getPageCache().put("op", "");
        }else if (BTNRUN.equalsIgnoreCase(operateKey)) {

            // Opens mds_planexec as a new bill in a main tab under this form's app, passing this
            // bill's primary key as the custom parameter named params.
            BillShowParameter bsp = new BillShowParameter();

            Map<String,Object> params = new HashMap<>(16);
            params.put("params", getModel().getDataEntity().getPkValue());

            BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();

            bsp.setCustomParams(params);
            bsp.setFormId("mds_planexec");
            bsp.setAppId(billShowParameter.getAppId());
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            bsp.setCaption(ResManager.loadKDString("需求计划运算", "PurCalcsDemandPlanPlugin_4",
                PROJNAME, new Object[] {}));

            this.getView().showForm(bsp);

        }
    }


    /**
     * type 0 enables the enable item and disables the disable item; any other value does the
     * reverse. This matches the calstatus rule in afterBindData, where A acts like 0.
     */
    private void setViewStyle(String type) {

        if ("0".equals(type)) {
            this.getView().setEnable(true, new String[] {BAR_ENABLE});
            this.getView().setEnable(false, new String[] {BAR_DISABLE});
        } else {
            this.getView().setEnable(false, new String[] {BAR_ENABLE});
            this.getView().setEnable(true, new String[] {BAR_DISABLE});
        }
    }


    // f7弹窗
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String sname = e.getProperty().getName();
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        String mainType = (String) getModel().getValue(C_STYPE);

        if (C_SOURCENAME.equals(sname)) {
            // target version
            DynamicObject dest = (DynamicObject) getModel().getValue(C_PREDVERSION);

            // get group type for demand plan
            String realType = mainType.equals(FIXED_YCBB) ? IFORECAST : IMDS;

            f7BeforeSN(showParam, mainType, realType, dest);
        }
        else if (C_PREDVERSION.equals(sname)) {
            DynamicObject source = (DynamicObject) getModel().getValue(C_SOURCENAME);

            f7BeforePV(showParam, mainType, source);
        }
        // A separate if rather than else-if; the property names differ, so at most one of these
        // branches matches.
        if (C_SETOFFVERID.equals(sname)) {
            DynamicObject source = (DynamicObject) getModel().getValue(C_SOURCENAME);
            // Setoff versions are looked up by the source id, so without a source there is nothing
            // to list.
            if (source == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选择“来源版本”。",
                        "PurCalcsDemandPlanPlugin_5", PROJNAME, new Object[] {}));
                e.setCancel(true);
                return;
            }

            f7BeforeSetOff(showParam, mainType, source);
        }

        // 计划组织 limited by org of object version
        if (C_PLANGRP.equals(sname)) {
            DynamicObject targetVersion = (DynamicObject) getModel().getValue(C_PREDVERSION);
            if (targetVersion == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选择“目标版本”。",
                        "PurCalcsDemandPlanPlugin_6", PROJNAME, new Object[] {}));
                e.setCancel(true);
                return;
            }

            // The planning group list is limited to records whose createorg equals the target
            // version's org; without that org the filter cannot be built.
            DynamicObject useorg = targetVersion.getDynamicObject("org");
            if (useorg == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“使用组织”为空。", "PurCalcsDemandPlanPlugin_7", PROJNAME, new Object[] {}));
                e.setCancel(true);
                return;
            }

            ListFilterParameter listFilter = showParam.getListFilterParameter();
            listFilter
                    .getQFilters()
                    .add(new QFilter("createorg", "=", useorg.getPkValue()));

        }

    }

    // deal with changes of bom
    private void chgBom(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        DynamicObject bomNew = (DynamicObject) e.getChangeSet()[0].getNewValue();

        // openlv is required only while a BOM type is set; clearing the BOM type drops the
        // requirement.
        DecimalEdit baseEdit = (DecimalEdit) this.getView().getControl(C_OPENLV);

        if (null == bomNew) {
            baseEdit.setMustInput(false);
        } else {
            baseEdit.setMustInput(true);
        }

    }

    // deal with changes of isquota
    private void chgIsQuota(PropertyChangedArgs e) {
        Boolean isquota = (Boolean) e.getChangeSet()[0].getNewValue();

        if (isquota) {
            this.getView().setVisible(true, C_DUMMYSITE);
        } else {
            this.getView().setVisible(false, C_DUMMYSITE);
        }

    }

    // deal with changes of decuct
    private void chgDecuct() {
        // Both deduct_h and deduct_t go back to 0 on any change of deduct, so no amount set for
        // the earlier choice is kept.
        getModel().setValue(C_DEDUCTH, 0);
        getModel().setValue(C_DEDUCTT, 0);
    }

    // deal with changes of end
    private void chgEnd(PropertyChangedArgs e) {
        // Clears an end date that CalcuColumns.compare finds earlier than the current time, and in
        // that case skips the start check.
        Date end = (Date) e.getChangeSet()[0].getNewValue();

        if (null != end && (CalcuColumns.compare(end, new Date(System.currentTimeMillis())) < 0)) {
            getModel().setValue("end", null);
            return;
        }

        Date start = (Date) getModel().getValue("start");

        // A null end counts as a comparison of 0, so only a set start that is later than a set end
        // clears end. Example: start on the 10th and end on the 5th gives a positive comparison,
        // and end becomes null.
        if (null != start && (end != null ? CalcuColumns.compare(start, end) : 0) > 0) {
            getModel().setValue("end", null);

        }

    }

    // deal with changes of predversion
    private void chgPv(PropertyChangedArgs e) {

        // Only a replaced target version clears the source name, because the source-name filters
        // depend on it; the first selection, with a null old value, keeps it.
        DynamicObject old = (DynamicObject) e.getChangeSet()[0].getOldValue();

        if (old != null) {
            getModel().setValue(C_SOURCENAME, null);
        }

    }

    // deal with changes of start
    private void chgStart(PropertyChangedArgs e) {
        // Same checks as chgEnd, but start is the field cleared: a start earlier than the current
        // time, or later than the current end, is removed.
        Date start = (Date) e.getChangeSet()[0].getNewValue();

        if (null != start && (CalcuColumns.compare(start, new Date(System.currentTimeMillis())) < 0)) {
            getModel().setValue("start", null);
            return;
        }
        Date end = (Date) getModel().getValue("end");

        if (null != start &&(end!=null? CalcuColumns.compare(start, end):0) > 0) {
            getModel().setValue("start", null);
        }

    }

    /**
     * Switching stype relabels the source name, sets sourcetype to the entity the source picker
     * lists, shows or empties setoffverid, and clears the source name, which belonged to the old
     * type.
     */
    private void chgStype(PropertyChangedArgs e) {
        BasedataEdit baseEdit = (BasedataEdit) this.getView().getControl(C_SOURCENAME);

        String type = (String) e.getChangeSet()[0].getNewValue();

        if (FIXED_XQJH.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划", "PurCalcsDemandPlanPlugin_0",
                    PROJNAME, new Object[] {})));

            getModel().setValue(C_SOURCETYPE, VRDS);
        }
        else if ("1".equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("计划关联关系",
                    "PurCalcsDemandPlanPlugin_1", PROJNAME, new Object[] {})));
            getModel().setValue(C_SOURCETYPE, FCCORL);
        }
        else if (FIXED_YCBB.equals(type)) {
            baseEdit.setCaption(
                    new LocaleString(ResManager.loadKDString("预测", "PurCalcsDemandPlanPlugin_2", PROJNAME, new Object[] {})));
            getModel().setValue(C_SOURCETYPE, VRDS);
        }
        else if (FIXED_CJJG.equals(type)) {

            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测冲减定义", "PurCalcsDemandPlanPlugin_3",
                    PROJNAME, new Object[] {})));

            this.getView().setVisible(true, C_SETOFFVERID);

            // For stype 3 the source is a setoff definition, whose id f7BeforeSetOff uses to look
            // up setoff versions.
            getModel().setValue(C_SOURCETYPE, "mds_setoffsetting");

        }
        // For any stype but 3, setoffverid is hidden and emptied so that a setoff version chosen
        // earlier is not kept.
        if (!FIXED_CJJG.equals(type)) {
            this.getView().setVisible(false, C_SETOFFVERID);

            // input empty
            getModel().setValue(C_SETOFFVERID, null);

        }

        // A source picked under the old type belongs to a different entity, so it is always
        // cleared.
        getModel().setValue(C_SOURCENAME, null);

        // guarantee saving correctly
        int ordinal = getModel().getProperty(C_SOURCETYPE).getOrdinal();
        getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    // deal with returned setting parameters
    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        // Reads the settings form's returned map. op 0 caches 'save' and op 1 caches 'rn'; both
        // copy the schedule onto the bill and save it, and afterDoOperation then hands the cached
        // op to CalcuColumns.exec. Other op values, and a null or empty map, do nothing.
        @SuppressWarnings("unchecked")
        Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
        if (null == csettings || csettings.isEmpty()) {
            return;
        }

        Integer action = (Integer) csettings.get("op");

        switch (action) {
            case 0:
                // save parameters
                this.getPageCache().put("op", "save");
                save(csettings);
                break;
            case 1:
                // save parameters and run
                this.getPageCache().put("op", "rn");
                save(csettings);

                break;
            default:
                break;

        }
    }

    /**
     * Filters the target-version picker. For stype 0 and 2 it excludes the source's own number, so
     * source and target differ; for stype 1 the target must have the number stored as the selected
     * plan relation's target version. For every stype, group number 1 is also required.
     */
    private void f7BeforePV(ListShowParameter showParam, String mainType, DynamicObject source) {
        ListFilterParameter filters = showParam.getListFilterParameter();
        List<QFilter> qFilters = filters.getQFilters();
        switch (mainType) {
            case FIXED_XQJH:
            case FIXED_YCBB:
                // different version
                if (source != null) {
                    qFilters.add(new QFilter(C_NUMBER, "!=", source.getString(C_NUMBER)));
                }

                break;
            case "1":

                // target version of the plan relation
                if (source != null) {
                    // Loads the full plan relation record by the source id to read its target
                    // version number.
                    DynamicObject fccorl = BusinessDataServiceHelper.loadSingle(source.getPkValue(), FCCORL);

                    qFilters.add(new QFilter(C_NUMBER, "=", fccorl.get(VRDSTYPE)));
                }

                break;
            default:
                break;

        }

        // group type = 1,fixed
        qFilters.add(new QFilter(GTYPE, "=", XQJH_GLGX));
    }

    /**
     * For stype 3 only, collects the fsetoffverid values of t_mds_fnreport rows whose fsetid is
     * the selected source id, read over the pur route, and limits the picker to those ids. If no
     * rows match, the id set is empty. Other stypes add no filter.
     */
    private void f7BeforeSetOff(ListShowParameter showParam, String mainType, DynamicObject source) {
        ListFilterParameter filters = showParam.getListFilterParameter();
        List<QFilter> qFilters = filters.getQFilters();
        if (FIXED_CJJG.equals(mainType)) {

            // The set keeps each setoff version id once, even when several report rows repeat it.
            Set<Long> setoffVerIds = new HashSet<>(16);

            // setoff versions recorded for the selected setoff definition
            DataSet queryMainData = DB.queryDataSet("qSetOffData", new DBRoute("pur"),
                    "select fsetoffverid from t_mds_fnreport where fsetid =" + source.getPkValue());

            // The DataSet is closed in finally, so the query is released even if reading a row
            // throws.
            try {
                Iterator<Row> iteratorMain = queryMainData.iterator();
                while (iteratorMain.hasNext()) {
                    Row row = iteratorMain.next();
                    setoffVerIds.add(row.getLong("fsetoffverid"));
                }
            } finally {
                queryMainData.close();
            }

            qFilters.add(new QFilter("id", "in", setoffVerIds));
        }

    }

    /**
     * Filters the source-name picker by stype. For 0 and 2 it excludes the target version's own id
     * and requires the group number chosen in beforeF7Select; for 1 it lists only plan relations
     * whose tgtvrnnum is the target version and opens the list in MDS mode; for 3 and other values
     * it adds nothing.
     */
    private void f7BeforeSN(ListShowParameter showParam, String mainType, String realType, DynamicObject dest) {
        ListFilterParameter filters = showParam.getListFilterParameter();
        List<QFilter> qFilters = filters.getQFilters();
        switch (mainType) {
            case FIXED_XQJH:
            case FIXED_YCBB:
                // in process of demand plan , different version
                if (dest != null) {
                    qFilters.add(new QFilter("id", "!=", dest.getPkValue()));
                }

                qFilters.add(new QFilter(GTYPE, "=", realType));

                break;
            case "1":

                if (dest != null) {
                    qFilters.add(new QFilter("tgtvrnnum", "=", dest.getPkValue()));
                }

                // open the list in MDS mode
                showParam.setCustomParam(KEY_SHOWMODE, "MDS");
                break;
            case FIXED_CJJG:
                break;
            default:
                break;

        }

    }


    // init params
    private void initPageParams() {
        // 隐藏配额参数
        this.getView().setVisible(Boolean.FALSE, KEY_QUOTA);
    }


    // 表单事件监听
    @Override
    public void itemClick(ItemClickEvent evt) {

        // Only the settings button is handled here; calculating comes in as an operation through
        // afterDoOperation instead.
        switch (evt.getItemKey()) {
            case BTNSET:
                runSet();
                break;
            default:
                break;
        }
    }

    /**
     * Routes each field edit by property name. For stype, the status checkbox is refreshed after
     * chgStype has reset the related fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();

        switch (propertyName) {
            case C_STYPE:

                chgStype(e);
                String type = (String) e.getChangeSet()[0].getNewValue();
                changeBillStatusCheckbox(type);
                break;

            case C_PREDVERSION:
                chgPv(e);
                break;

            case C_DEDUCT:
                chgDecuct();
                break;

            case "start":
                chgStart(e);
                break;

            case "end":
                chgEnd(e);
                break;

            case C_BOM:
                chgBom(e);
                break;

            case C_ISQUOTA:
                chgIsQuota(e);
                break;
            default:
                break;
        }

    }

    /**
     * The status checkbox is shown only for stype 0 or 2, each with its own caption; any other
     * value, including null, hides it.
     */
    private void changeBillStatusCheckbox(String type) {
        FieldEdit baseEdit = (FieldEdit) this.getView().getControl("billstatuscheckbox");
        if (FIXED_XQJH.equals(type)) {
            this.getView().setVisible(true, "billstatuscheckbox");
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划确认状态", "PurCalcsDemandPlanPlugin_8",
                    PROJNAME, new Object[] {})));
        }
        else if (FIXED_YCBB.equals(type)) {
            this.getView().setVisible(true, "billstatuscheckbox");
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测确认状态", "PurCalcsDemandPlanPlugin_9",
                    PROJNAME, new Object[] {})));

        } else {
            this.getView().setVisible(false, "billstatuscheckbox");

        }
    }

    /**
     * Wires the toolbar click handler and makes this plugin the before-F7 listener of the four
     * pickers that beforeF7Select filters; a picker left out here would open unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 工具栏事件
        Toolbar tb = (Toolbar) this.getView().getControl("tbmain");
        tb.addItemClickListener(this);

        // 来源名称f7
        BasedataEdit bdsource = (BasedataEdit) this.getView().getControl(C_SOURCENAME);
        bdsource.addBeforeF7SelectListener(this);
        BasedataEdit bdpred = (BasedataEdit) this.getView().getControl(C_PREDVERSION);
        bdpred.addBeforeF7SelectListener(this);
        // 计划组织 f7
        BasedataEdit planorg = (BasedataEdit) this.getView().getControl(C_PLANGRP);
        planorg.addBeforeF7SelectListener(this);
        // 预测冲减版本
        BasedataEdit setoffverid = (BasedataEdit) this.getView().getControl(C_SETOFFVERID);
        setoffverid.addBeforeF7SelectListener(this);

    }


    /**
     * Builds the settings parameters for mds_rplancal from the current bill and opens the settings
     * form, passing this plugin along with them.
     */
    private void runSet() {

        CalcuColumns.showForm(this, this.getView(),
                CalcuColumns.getSetParams(getModel().getDataEntity(), "mds_rplancal"));

    }



    /**
     * Copies the run type, prediction and expiry dates, and repeat rule from the returned map onto
     * the bill, then saves the bill through CalcuColumns.saveBill.
     */
    private void save(Map<String, Object> csetting) {
        getModel().setValue("runningtype", csetting.get("runningtype"));

        getModel().setValue("predtime", csetting.get("predtime"));
        getModel().setValue("losedate", csetting.get("losedate"));


        getModel().setValue("repeattype", csetting.get("repeattype"));
        getModel().setValue("repeat", csetting.get("repeat"));
        // Only one of daysofweek and daysofmon is kept. A weekly repeat gets a week expression and
        // an empty month field; any other repeat gets the reverse.
        if (CalcuColumns.isWeek(csetting)) {
            getModel().setValue("daysofweek", CalcuColumns.createExp("daysofweek", csetting));
            getModel().setValue("daysofmon", null);
        }else {
            getModel().setValue("daysofmon", CalcuColumns.createExp("daysofmon", csetting));
            getModel().setValue("daysofweek", null);
        }

        CalcuColumns.saveBill(getView());
    }

    /**
     * Left empty; state from the loaded bill is applied in afterBindData.
     */
    @Override
    public void afterLoadData(EventObject e) {
    }

}
