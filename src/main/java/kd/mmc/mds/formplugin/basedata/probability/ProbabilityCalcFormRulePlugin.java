/*
 * Links a probability calculation definition, a filter grid and a probability log lookup on one
 * form. After binding, the grid is built from the form's own entity and is locked together with
 * the log field. Choosing a definition rebuilds the grid from its algorithm's destination bill,
 * restores the saved condition and unlocks both controls. Clearing the definition locks them
 * again, and either change empties the log. Picking a log copies its dimension values into the
 * matching filter fields, and the log lookup lists only logs that belong to the chosen definition.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * @description: 概率计算FormRulePlugin
 */
public class ProbabilityCalcFormRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of model fields and controls on this form: the definition and log fields, the result
     * entry and its stored filter column read from the definition, and the filter grid control.
     */
    private static final String PROBABILITYCALDEF = "probabilitycaldef_filter";
    private static final String PROBABILITYLOG = "probabilitylog_filter";
    private static final String RESULTENTRYENTITY = "resultentryentity";
    private static final String RPSELECTFILTERVAL = "rpselectfilterval";
    private static final String FILTERGRIDAP = "filtergridap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control is looked up by key and may be absent from the form, so the listener is
        // added only when it exists.
        BasedataEdit probabilitylog = this.getControl(PROBABILITYLOG);
        if (probabilitylog != null) {
            probabilitylog.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        // Until a definition is chosen, the grid offers the fields of this form's own entity.
        ProbabilityUtil.initFilterGridByNumber(getView().getEntityId(), filterGrid);
        getView().updateView(FILTERGRIDAP);
        // 默认不可录入
        getView().setEnable(Boolean.FALSE, FILTERGRIDAP, PROBABILITYLOG);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so the handler follows single-row edits.
        Object newValue = changeData[0].getNewValue();
        if (PROBABILITYCALDEF.equals(key)) {
            // 初始化值参筛选
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            // The grid is reset before it is rebuilt, so a condition from the previous definition
            // does not carry over.
            filterGrid.SetValue(new FilterCondition());
            if (newValue != null) {
                DynamicObject probabilityCalDef = (DynamicObject)newValue;
                initFilterGridData(probabilityCalDef);
            } else {
                getView().setEnable(Boolean.FALSE, FILTERGRIDAP, PROBABILITYLOG);
            }
            // The log is emptied on every definition change, so a log chosen under another
            // definition is not kept.
            getModel().setValue(PROBABILITYLOG, null);
        }else if (PROBABILITYLOG.equals(key)) {
            IDataModel model =  getModel();
            if (newValue != null) {
                DynamicObject probabilityLog = (DynamicObject)newValue;
                // 背靠背项目
                model.setValue("backupproject_filter", probabilityLog.get("backupproject"));
                // 客户机型
                model.setValue("customer_filter", probabilityLog.get("customer"));
                // 机型代码
                model.setValue("actype_filter", probabilityLog.get("actype"));
                // 检修类型
                model.setValue("checktype_filter", probabilityLog.get("checktype"));
                // 项目状态
                model.setValue("projectstate_filter", probabilityLog.get("projectstate"));
                // 业务范围
                model.setValue("biztype_filter", probabilityLog.get("biztype"));
                // 客舱构型
                model.setValue("cabinconfig_filter", probabilityLog.get("cabinconfig"));
                // 北极星项目状态
                model.setValue("polarisstatus_filter", probabilityLog.get("polarisstatus"));
                // 飞机注册号
                model.setValue("card_filter", probabilityLog.get("card"));
                // 统计维度
                model.setValue("countdim_filter", probabilityLog.get("countdim"));
                // 分析维度
                model.setValue("analysisdim_filter", probabilityLog.get("analysisdim"));
            } else {
                model.setValue("backupproject_filter", null);
                model.setValue("customer_filter", null);
                model.setValue("actype_filter", null);
                model.setValue("checktype_filter", null);
                model.setValue("projectstate_filter", null);
                model.setValue("biztype_filter", null);
                model.setValue("cabinconfig_filter", null);
                model.setValue("polarisstatus_filter", null);
                model.setValue("card_filter", null);
                // With no log, the other filter fields return to null, while the count and
                // analysis dimensions go back to fixed defaults.
                model.setValue("countdim_filter", "1");
                model.setValue("analysisdim_filter", "A");
            }
        }
    }

    /**
     * Unlocks the grid and log field, then builds the grid's fields from the destination bill of
     * the definition's algorithm and loads the first result row's saved condition into it.
     */
    private void initFilterGridData(DynamicObject probabilityCalDef) {
        // 概率计算定义信息
        if (probabilityCalDef == null) {
            return;
        }
        getView().setEnable(Boolean.TRUE, FILTERGRIDAP, PROBABILITYLOG);
        // 算法定义
        long algorithmId = probabilityCalDef.getLong("algorithmdef.id");
        // Only the destination bill id is loaded from the algorithm definition, since nothing else
        // is read from it.
        DynamicObject algorithmDef = BusinessDataServiceHelper.loadSingle(algorithmId,"mds_algorithmdef", "destbill.id");
        // 值参定义
        String destBill = algorithmDef.getString("destbill.id");
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        ProbabilityUtil.initFilterGridByNumber(destBill, filterGrid);
        getView().updateView(FILTERGRIDAP);
        DynamicObjectCollection resultEntry =  probabilityCalDef.getDynamicObjectCollection(RESULTENTRYENTITY);
        if (resultEntry != null && !resultEntry.isEmpty()) {
            // Only the first result row is read; any further rows are ignored.
            DynamicObject entry =  resultEntry.get(0);
            String filterStr = entry.getString(RPSELECTFILTERVAL);
            if (StringUtils.isNotEmpty(filterStr)) {
                // 赋值
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr,FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (PROBABILITYLOG.equals(name)) {
            // 开窗传参
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            DynamicObject probabilitycaldef =  (DynamicObject) getModel().getValue(PROBABILITYCALDEF);
            // The log list is filtered by the definition's primary key only when a definition is
            // set; otherwise the list opens without this filter.
            if (probabilitycaldef != null) {
                // 过滤拼装
                QFilter filter = new QFilter("probabilitycaldef", "=", probabilitycaldef.getPkValue());
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }
    }

}
