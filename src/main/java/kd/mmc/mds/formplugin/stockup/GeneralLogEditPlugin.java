/*
 * Rebuilds five entry grids on the calculation log form from the header fields each time data is
 * bound, one row per grid, and turns link cells in those grids into shortcuts to related list
 * forms. Each init method packs header values into a TableValueSetter and hands it to
 * batchCreateNewEntry, which clears the grid and inserts the row. hyperLinkClick maps the clicked
 * field to a list form and passes it either the log's own number or the number of the referenced
 * hisusecalclog. After a successful suspend operation, the header calstatus is set to D and
 * written with SaveServiceHelper.update.
 */
package kd.mmc.mds.formplugin.stockup;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 通用领取计算日志编辑插件
 *
 */
public class GeneralLogEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Serves both as the header field key that is read and as the custom parameter key passed to
     * every opened list.
     */
    private static final String NUMBER = "number";
    /**
     * Each grid key is used twice: as a control key when listeners are registered and as an entry
     * entity key when rows are rebuilt.
     */
    private static final String PLANENTRYENTITY = "planentryentity";
    private static final String HISENTRYENTITY = "hisentryentity";
    private static final String TARGETENTRYENTITY = "targetentryentity";
    private static final String SPECIALENTRYENTITY = "specialentryentity";
    private static final String SUGENTRYENTITY = "sugentryentity";
    /**
     * Operation key compared in afterDoOperation.
     */
    private static final String SUSPEND = "suspend";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each grid is null-checked on its own, so a layout without one of the five grids still
        // gets listeners on the rest.
        EntryGrid planentryentity = this.getControl(PLANENTRYENTITY);

        if (planentryentity != null) {
            planentryentity.addHyperClickListener(this);
        }

        EntryGrid hisentryentity = this.getControl(HISENTRYENTITY);

        if (hisentryentity != null) {
            hisentryentity.addHyperClickListener(this);
        }

        EntryGrid targetentryentity = this.getControl(TARGETENTRYENTITY);

        if (targetentryentity != null) {
            targetentryentity.addHyperClickListener(this);
        }

        EntryGrid specialentryentity = this.getControl(SPECIALENTRYENTITY);

        if (specialentryentity != null) {
            specialentryentity.addHyperClickListener(this);
        }

        EntryGrid sugentryentity = this.getControl(SUGENTRYENTITY);

        if (sugentryentity != null) {
            sugentryentity.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Read once and shared by all five init methods, which read only header fields from it.
        DynamicObject dataEntity = getModel().getDataEntity();

        // Each init clears its grid and writes one row, so rebinding never stacks up rows. Filling
        // the grids changes the model, which is why the changed flag is cleared only after the
        // last init.
        initPlanEntryEntity(dataEntity);

        initHisEntryEntity(dataEntity);

        initTargetEntryEntity(dataEntity);

        initSpecialEntryEntity(dataEntity);

        initSugEntryEntity(dataEntity);

        // 重置数据更新标志
        getModel().setDataChanged(false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

        // The field key of the clicked cell; it selects the target list in the switch below.
        String fieldName = e.getFieldName();
        String number = getModel().getDataEntity().getString(NUMBER);
        // Number of the referenced history-use calculation log. Only the three history links use
        // it; every other link passes the log's own number.
        String hisusecalclog = getModel().getDataEntity().getString("hisusecalclog." + NUMBER);
        switch (fieldName) {
            case "generalplancode":
                showListForm("mds_generalplan", number);
                break;
            case "hisusecalclogentry":
                showListForm("mds_hisusecalclog", hisusecalclog);
                break;
            case "hisusedetailentry":
                showListForm("mds_hisusedetail", hisusecalclog);
                break;
            case "hisuseresultentry":
                showListForm("mds_hisuseresult", hisusecalclog);
                break;
            case "targetmaterial":
                showListForm("mds_targetmaterial", number);
                break;
            case "targetmaterialtime":
                showListForm("mds_targetmaterial_time", number);
                break;
            case "targetmaterialeq":
                showListForm("mds_targetmaterial_eq", number);
                break;
            case "forecastbytime":
                showListForm("mds_forecastbytime", number);
                break;
            case "forecastbyeq":
                showListForm("mds_forecastbyeq", number);
                break;
            // specialstock has no body of its own and falls through, so it opens the same
            // mds_generalsuggest list, with the same number, as generalsuggest. Field keys with no
            // case reach default and open nothing.
            case "specialstock":
            case "generalsuggest":
                showListForm("mds_generalsuggest", number);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        String operatekey = e.getOperateKey();

        // A failed suspend, or any other operation, leaves calstatus untouched.
        if(SUSPEND.equals(operatekey) && e.getOperationResult().isSuccess()){
            DynamicObject dataEntity = getModel().getDataEntity();
            // D--已停止
            dataEntity.set("calstatus", "D");
            // The entity is written through SaveServiceHelper.update rather than a form save. The
            // changed flag is then cleared so the new status does not count as an unsaved edit.
            SaveServiceHelper.update(dataEntity);

            // 重置数据更新标志
            getModel().setDataChanged(false);
            // Redraws only the calstatus field, since that is the only field changed.
            this.getView().updateView("calstatus");
        }
    }

    /**
     * 展示明细列表
     *
     * @param billFormId
     */
    private void showListForm(final String billFormId, final String number) {

        // The opened list gets the number only as a custom parameter named number; no list filter
        // is set here.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        // Each link opens its list in a new tab of the main page instead of a dialog.
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getCustomParams().put(NUMBER, number);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 初始化 领取计划计算分录
     *
     * @param dataEntity
     */
    private void initPlanEntryEntity(DynamicObject dataEntity) {
        // Columns are matched to the addRow arguments by position: eight column keys here, eight
        // values below, in the same order.
        TableValueSetter vs = new TableValueSetter("generalplancode", "plancountentry",
                "actypecountentry", "customercountentry", "checktypecountentry",
                "planstarttimeentry", "planendtimeentry", "plansumtimeentry");

        String number = dataEntity.getString(NUMBER);
        int plancount = dataEntity.getInt("plancount");
        int actypecount = dataEntity.getInt("actypecount");
        int customercount = dataEntity.getInt("customercount");
        int checktypecount = dataEntity.getInt("checktypecount");
        Date planstarttime = dataEntity.getDate("planstarttime");
        Date planendtime = dataEntity.getDate("planendtime");
        BigDecimal plansumtime = dataEntity.getBigDecimal("plansumtime");

        // Exactly one row is built from the header values.
        vs.addRow(number, plancount, actypecount, customercount, checktypecount,
                planstarttime, planendtime, plansumtime);
        batchCreateNewEntry(PLANENTRYENTITY, vs);
    }

    /**
     * 初始化历史领用统计分录
     *
     * @param dataEntity
     */
    private void initHisEntryEntity(DynamicObject dataEntity) {
        TableValueSetter vs = new TableValueSetter("hisusecalclogentry",
                "hisusecount");
        // The first column receives the referenced log's id, while hyperLinkClick later opens the
        // history lists by that log's number.
        long hisUseCalcLog = dataEntity.getLong("hisusecalclog.id");

        String usecountmin = dataEntity.getString("usecountmin");
        String usecountmax = dataEntity.getString("usecountmax");
        // The localized "到" text is used as a delimiter between the two bounds; for example,
        // usecountmin 3 and usecountmax 10 give "3到10".
        String hisusecount = String.join(ResManager.loadKDString("到", "GeneralLogEditPlugin_0",
                "mmc-mds-formplugin", new Object[0]), usecountmin, usecountmax);

        vs.addRow(hisUseCalcLog, hisusecount);
        batchCreateNewEntry(HISENTRYENTITY, vs);
    }

    /**
     * 初始化目标物料分录
     *
     * @param dataEntity
     */
    private void initTargetEntryEntity(DynamicObject dataEntity) {
        // Five link columns followed by three timing columns.
        TableValueSetter vs = new TableValueSetter("targetmaterial",
                "targetmaterialtime", "targetmaterialeq", "forecastbytime",
                "forecastbyeq", "targetstarttimeentry", "targetendtimeentry",
                "targetsumtimeentry");

        String number = dataEntity.getString(NUMBER);
        Date targetstarttime = dataEntity.getDate("targetstarttime");
        Date targetendtime = dataEntity.getDate("targetendtime");
        BigDecimal targetsumtime = dataEntity.getBigDecimal("targetsumtime");

        // All five link columns hold the same log number. hyperLinkClick does not read the cell
        // value; it takes the number from the header.
        vs.addRow(number, number, number, number, number,
                targetstarttime, targetendtime, targetsumtime);
        batchCreateNewEntry(TARGETENTRYENTITY, vs);
    }

    /**
     * 初始化应急库存数计算分录
     *
     * @param dataEntity
     */
    private void initSpecialEntryEntity(DynamicObject dataEntity) {
        // The specialstock link column opens mds_generalsuggest through the shared case in
        // hyperLinkClick.
        TableValueSetter vs = new TableValueSetter("specialstock",
                "specialnocountentry", "specialstarttimeentry",
                "specialendtimeentry", "specialsumtimeentry");

        String number = dataEntity.getString(NUMBER);
        int specialnocount = dataEntity.getInt("specialnocount");
        Date specialstarttime = dataEntity.getDate("specialstarttime");
        Date specialendtime = dataEntity.getDate("specialendtime");
        BigDecimal specialsumtime = dataEntity.getBigDecimal("specialsumtime");

        vs.addRow(number, specialnocount, specialstarttime,
                specialendtime, specialsumtime);
        batchCreateNewEntry(SPECIALENTRYENTITY, vs);
    }

    /**
     * 初始化通用领取建议计算分录
     *
     * @param dataEntity
     */
    private void initSugEntryEntity(DynamicObject dataEntity) {
        TableValueSetter vs = new TableValueSetter("generalsuggest",
                "stocknocountentry", "sugstarttimeentry", "sugendtimeentry",
                "sugsumtimeentry");

        String number = dataEntity.getString(NUMBER);
        int stocknocount = dataEntity.getInt("stocknocount");
        Date sugstarttime = dataEntity.getDate("sugstarttime");
        Date sugendtime = dataEntity.getDate("sugendtime");
        BigDecimal sugsumtime = dataEntity.getBigDecimal("sugsumtime");

        // Five values for the five columns declared above, in the same order.
        vs.addRow(number, stocknocount, sugstarttime, sugendtime, sugsumtime);
        batchCreateNewEntry(SUGENTRYENTITY, vs);
    }

    /**
     * 批量创建新行
     *
     * @param entryEntity
     * @param tableValueSetter
     */
    private void batchCreateNewEntry(String entryEntity, TableValueSetter tableValueSetter) {
        EntryGrid entryGrid = this.getView().getControl(entryEntity);
        // The cast exposes beginInit and batchCreateNewEntryRow. It throws ClassCastException if
        // the grid's model is some other IDataModel.
        AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
        // Existing rows are removed first, so the grid holds only the setter's rows afterwards.
        getModel().deleteEntryData(entryEntity);
        model.beginInit();
        // Rows are created on the model between beginInit and endInit. The grid is redrawn
        // afterwards so it shows them.
        model.batchCreateNewEntryRow(entryEntity, tableValueSetter);
        model.endInit();
        this.getView().updateView(entryEntity);
    }
}
