/*
 * Backs the edit page of a proportion calculation definition. Clickable text fields on
 * sample-entry rows, history-entry rows and one header field each open a modal picker tagged with
 * a callback action id. closedCallBack uses that id to write a hidden stored value and a readable
 * description back to the current row. A filter grid is built from the chosen algorithm
 * definition's target bill and is enabled only while one is chosen. On save or submit, the grid's
 * condition is serialized into one result-entry row, which afterBindData reads back into the grid;
 * before closing, the hidden value fields are marked unchanged.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * @description: 占比率计算定义编辑页插件
 */
public class ProbabilityCalDefEditPlugin extends AbstractFormPlugin {

    /*单据标识*/
    private static final String SAMPLE_FORM = "mds_sample";
    /**
     * Passed as the bill number when the history-row pickers are opened, just as SAMPLE_FORM is
     * for the sample-row pickers.
     */
    private static final String SAMPLE_HISTORY_FORM = "mds_samplerecord";
    /*插件页面标识*/
    private static final String MDS_FILTERCONDITION = "mds_filtercondition";
    /**
     * Form ids of the modal pickers opened from click(); the filter-condition picker is
     * MDS_FILTERCONDITION above.
     */
    private static final String MDS_CALDIMENSION = "mds_caldimension";
    private static final String MDS_SORTFIELD = "mds_sortfield";
    private static final String MDS_FILTERCONTRASTFIELD = "mds_filtercontrastfield";
    /*样本单页面控件标识*/
    private static final String SAMPLEENTRYENTITY = "sampleentryentity";
    /**
     * Each clickable field X pairs with XVAL, which holds the stored value the picker returned,
     * and with XCALLBACK, the action id that closedCallBack matches to route the picker's result.
     */
    private static final String SPSELECTFILTER = "spselectfilter";
    private static final String SPSELECTFILTERVAL = "spselectfilterval";
    private static final String SPSELECTFILTERCALLBACK = "spselectfiltercallback";
    private static final String SPSELECTDIMENSION = "spselectdimension";
    private static final String SPSELECTDIMENSIONVAL = "spselectdimensionval";
    private static final String SPSELECTDIMENSIONCALLBACK = "spselectdimensioncallback";
    private static final String SPSORT = "spsort";
    private static final String SPSORTVAL = "spsortval";
    private static final String SPSORTCALLBACK = "spsortcallback";
    /*历史单样本过滤条件控件标识*/
    private static final String SAMPLEHISTORYFILTER = "samplehistoryfilter";
    /**
     * Header-level field, not an entry column, so it is read and written without a row index.
     */
    private static final String SAMPLEHISTORYFILTERVAL = "samplehistoryfilterval";
    private static final String SAMPLEHISTORYFILTERCALLBACK = "samplehistoryfiltercallback";
    /*历史单页面控件标识*/
    private static final String HISTORYENTRYENTITY = "historyentryentity";
    /**
     * History-entry counterparts of the sample-entry keys; they are routed the same way but use
     * the history entry's current row.
     */
    private static final String HPSELECTFILTER = "hpselectfilter";
    private static final String HPSELECTFILTERVAL = "hpselectfilterval";
    private static final String HPSELECTFILTERCALLBACK = "hpselectfiltercallback";
    private static final String HPSELECTDIMENSION = "hpselectdimension";
    private static final String HPSELECTDIMENSIONVAL = "hpselectdimensionval";
    private static final String HPSELECTDIMENSIONCALLBACK = "hpselectdimensioncallback";
    private static final String HPSORT = "hpsort";
    private static final String HPSORTVAL = "hpsortval";
    private static final String HPSORTCALLBACK = "hpsortcallback";
    /*结果单页面控件标识*/
    private static final String RESULTENTRYENTITY = "resultentryentity";
    /**
     * 基础资料公式关联实体
     */
    private static final String ALGORITHMDEF = "algorithmdef";
    /**
     * 结果单条件列
     */
    private static final String RPSELECTFILTER = "rpselectfilter";
    /**
     * Result-entry columns: the VAL column holds the filter JSON and RPSELECTFILTER holds its
     * readable text.
     */
    private static final String RPSELECTFILTERVAL = "rpselectfilterval";
    private static final String RPSELECTFILTERCALLBACK = "rpselectfiltercallback";
    /**
     * Key of the filter grid whose fields come from the algorithm definition's target bill.
     */
    private static final String FILTERGRIDAP = "filtergridap";


    @Override
    public void registerListener(EventObject e) {
        // The listeners send clicks on these text fields to click(), which opens the picker
        // matching the clicked key.
        super.registerListener(e);
        this.addClickListeners(SPSELECTFILTER, SPSELECTDIMENSION, SPSORT, SAMPLEHISTORYFILTER, HPSELECTFILTER, HPSELECTDIMENSION, HPSORT, RPSELECTFILTER);
    }

    /**
     * 表单绑定数据后事件，控制基础公式筛选字段的过滤视图
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid only makes sense for a target bill, so it is set up only when an algorithm
        // definition is present.
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        DynamicObject algorithmDef = (DynamicObject) this.getModel().getValue(ALGORITHMDEF);
        if (algorithmDef != null) {
            // 获取单据标识
            String destBill = algorithmDef.getString("destbill.id");
            // 根据单据标识初始化过滤信息
            ProbabilityUtil.initFilterGridByNumber(destBill, filterGrid);
            // Refreshes the grid so the fields set up from the target bill show up before any
            // saved value is applied.
            this.getView().updateView(FILTERGRIDAP);
            // 设置为保存值
            DynamicObjectCollection resultEntry = this.getModel().getEntryEntity(RESULTENTRYENTITY);
            // beforeSave writes at most one result row, so only row 0 is read; with no row the
            // grid stays empty.
            if (resultEntry != null && !resultEntry.isEmpty()) {
                DynamicObject entry = resultEntry.get(0);
                String filterStr = entry.getString(RPSELECTFILTERVAL);
                if (StringUtils.isNotEmpty(filterStr)) {
                    // The stored string is the JSON that beforeSave produced from the grid's
                    // FilterCondition, so it is read back as the same type.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }
            }
        } else {
            // With no algorithm definition there is no bill to filter, so the grid is disabled.
            this.getView().setEnable(Boolean.FALSE, FILTERGRIDAP);
        }
    }

    /**
     * 控件值变化时触发
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is used; its row index locates the entry row whose hidden
        // field must follow the edit.
        Object newValue = changeData[0].getNewValue();
        int row = changeData[0].getRowIndex();
        switch (key) {
            case SPSELECTDIMENSION:
                // If the user blanks the visible dimension text, the hidden key list on the same
                // row is cleared too, so the stored keys cannot outlive their description.
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue(SPSELECTDIMENSIONVAL, "", row);
                }
                break;
            case HPSELECTDIMENSION:
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue(HPSELECTDIMENSIONVAL, "", row);
                }
                break;
            case ALGORITHMDEF:
                // 保存之前置空，防止之前有值的更改为没值后还有filtercondition
                FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
                // The grid is reset first, so switching to another definition, or to none, leaves
                // no condition from the previous bill to be saved.
                filterGrid.SetValue(new FilterCondition());
                if (newValue != null) {
                    // Re-enabled here because afterBindData or an earlier clear may have disabled
                    // it.
                    this.getView().setEnable(Boolean.TRUE, FILTERGRIDAP);
                    DynamicObject algorithmDef = (DynamicObject) newValue;
                    // 获取单据标识
                    String destBill = algorithmDef.getString("destbill.id");
                    // 根据单据标识初始化过滤信息
                    ProbabilityUtil.initFilterGridByNumber(destBill, filterGrid);
                } else {
                    this.getView().setEnable(Boolean.FALSE, FILTERGRIDAP);
                }
                // Refreshes the grid in both branches so the reset, the new fields and the enabled
                // state all show.
                this.getView().updateView(FILTERGRIDAP);
            default:

        }
    }

    /**
     * 页面关闭前事件，设置脏标记，防止不必要的提醒。
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Passing true asks for the data entity with its entry rows, which the two setBizChanged
        // calls walk.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 设置当前单据体行非脏数据
        List<String> sampleProperties = Arrays.asList(SPSELECTFILTERVAL, SPSELECTDIMENSIONVAL, SPSORTVAL);
        // Passes the sample rows' hidden value fields to ProbabilityUtil.setBizChanged, so picker
        // results written by closedCallBack are not counted as unsaved edits when the page closes.
        ProbabilityUtil.setBizChanged(dataEntity, SAMPLEENTRYENTITY, sampleProperties);
        List<String> historyProperties = Arrays.asList(HPSELECTFILTERVAL, HPSELECTDIMENSIONVAL, HPSORTVAL);
        ProbabilityUtil.setBizChanged(dataEntity, HISTORYENTRYENTITY, historyProperties);
        // The header contrast field is not in an entry, so its changed flag is cleared directly
        // through its property ordinal.
        int ordinal = this.getModel().getProperty(SAMPLEHISTORYFILTERVAL).getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    /**
     * 操作执行之前，保存或提交时生成结果单据体数据
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only save and submit rebuild the result entry; other operations leave it as it is.
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            this.beforeSave();
        }
    }

    /**
     * 数据保存之前，自动加单据体数据。
     */
    private void beforeSave() {
        // 删除已加入的数据
        this.getModel().deleteEntryData(RESULTENTRYENTITY);
        // 新增一行
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        // The condition is read from the grid control's state, not from the model, because the
        // grid is not bound to a model field.
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // Whatever the grid holds is serialized; the non-empty check and the QFilter check below
        // decide whether a row is written.
        String filterStr = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        // 字段值不为空则保存值
        if (StringUtils.isNotEmpty(filterStr)) {
            // The builder takes the grid's own entity number, so the condition is read against the
            // same bill the grid was set up from.
            FilterBuilder filterBuilder = ProbabilityUtil.getFilterBuilder(filterStr, filterGrid.getEntityNumber());
            // If the condition yields no query filter, no row is added; since the entry was
            // already cleared, the result entry stays empty and afterBindData restores nothing.
            if (filterBuilder.getQFilter() != null) {
                String filterDesc = filterBuilder.getFilterString();
                // The model is taken from the entry grid control and cast to reach beginInit and
                // batchCreateNewEntryRow.
                EntryGrid entryentity = this.getView().getControl(RESULTENTRYENTITY);
                AbstractFormDataModel model = (AbstractFormDataModel) entryentity.getModel();
                // Column order is stored value first, description second, matching the order of
                // values in addRow below.
                TableValueSetter vs = new TableValueSetter(RPSELECTFILTERVAL, RPSELECTFILTER);

                // The row is created between beginInit and endInit, and updateView then redraws
                // the entry to show it.
                model.beginInit();
                vs.addRow(filterStr, filterDesc);
                model.batchCreateNewEntryRow(RESULTENTRYENTITY, vs);
                model.endInit();
                this.getView().updateView(RESULTENTRYENTITY);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered control is cast to TextEdit; a click from any other control type would
        // fail here.
        TextEdit textEdit = (TextEdit) evt.getSource();
        // Row stays 0 for a header field with no entry key, such as SAMPLEHISTORYFILTER.
        int row = 0;
        String entryKey = textEdit.getEntryKey();
        if (StringUtils.isNotEmpty(entryKey)) {
            // For entry columns, the row is the entry's current row, which is the row the user
            // clicked.
            row = getModel().getEntryCurrentRowIndex(entryKey);
        }
        String key = textEdit.getKey();
        switch (key) {
            case SPSELECTFILTER:
                openFilterConditionView(SAMPLE_FORM, SPSELECTFILTERVAL, row, SPSELECTFILTERCALLBACK);
                break;
            case SPSELECTDIMENSION:
                openSelectDimensionView(SAMPLE_FORM, SPSELECTDIMENSIONVAL, row, SPSELECTDIMENSIONCALLBACK);
                break;
            case SPSORT:
                openSortView(SAMPLE_FORM, SPSORTVAL, row, SPSORTCALLBACK);
                break;
            case SAMPLEHISTORYFILTER:
                // Header field: the contrast picker gets both bill numbers and takes no row.
                openFilterContrastFieldView(SAMPLE_FORM, SAMPLE_HISTORY_FORM, SAMPLEHISTORYFILTERVAL, SAMPLEHISTORYFILTERCALLBACK);
                break;
            case HPSELECTFILTER:
                openFilterConditionView(SAMPLE_HISTORY_FORM, HPSELECTFILTERVAL, row, HPSELECTFILTERCALLBACK);
                break;
            case HPSELECTDIMENSION:
                openSelectDimensionView(SAMPLE_HISTORY_FORM, HPSELECTDIMENSIONVAL, row, HPSELECTDIMENSIONCALLBACK);
                break;
            case HPSORT:
                openSortView(SAMPLE_HISTORY_FORM, HPSORTVAL, row, HPSORTCALLBACK);
                break;
            default:

        }
    }

    /**
     * 打开单据筛选条件框
     *
     * @param billNumber     单据标识
     * @param filterField    filter字段
     * @param row            单据体序号
     * @param callBackActionId 回调actionId
     */
    private void openFilterConditionView(String billNumber, String filterField, int row, String callBackActionId) {
        // The picker gets the bill number and the row's stored filter, so it can start from the
        // current condition.
        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置弹出页面标识
        formShowParameter.setFormId(MDS_FILTERCONDITION);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭时回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        // 设置弹框页面传递参数
        Map<String, Object> params = new HashMap<>(16);
        // Value of the hidden VAL field: the filter JSON the picker returned before, or empty for
        // a new row.
        Object filterValue = this.getModel().getValue(filterField, row);
        params.put("billNumber", billNumber);
        params.put("filter", filterValue);
        formShowParameter.setCustomParams(params);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开条件维度
     *
     * @param billNumber     单据标识
     * @param selectfield    维度选择字段
     * @param row            行序号
     * @param callBackActionId 回调actionId
     */
    private void openSelectDimensionView(String billNumber, String selectfield, int row, String callBackActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        // The current value is the comma-joined key list that closedCallBack wrote earlier.
        final String selectValues = (String) this.getModel().getValue(selectfield, row);
        showParameter.setFormId(MDS_CALDIMENSION);
        // Sent to the picker so it can pre-select the fields already chosen on this row.
        showParameter.getCustomParams().put("entityId", billNumber);
        showParameter.getCustomParams().put("fieldKeyValues", selectValues);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开排序字段界面
     *
     * @param billNumber 单据标识
     * @param sortField  排序字段
     * @param row        行序号
     */
    private void openSortView(String billNumber, String sortField, int row, String callBackActionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置弹出页面标识
        formShowParameter.setFormId(MDS_SORTFIELD);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭时回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        // 设置弹框页面传递参数
        Map<String, Object> params = new HashMap<>(16);
        // The stored JSON list of two-element arrays that closedCallBack wrote earlier, sent back
        // so the picker can start from it.
        Object sortValues = this.getModel().getValue(sortField, row);
        params.put("billNumber", billNumber);
        params.put("sortValues", sortValues);
        formShowParameter.setCustomParams(params);

        this.getView().showForm(formShowParameter);
    }


    /**
     * 打开样本单与历史单过滤字段对照界面
     *
     * @param sampleNumber       样本单据标识
     * @param historyNumber      历史单据标识
     * @param sampleHistoryField filter字段
     */
    private void openFilterContrastFieldView(String sampleNumber, String historyNumber, String sampleHistoryField, String callBackActionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置弹出页面标识
        formShowParameter.setFormId(MDS_FILTERCONTRASTFIELD);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭时回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        // 设置弹框页面传递参数
        Map<String, Object> params = new HashMap<>(16);
        // Read without a row because the contrast field sits on the header.
        Object sampleHistoryValues = this.getModel().getValue(sampleHistoryField);
        params.put("sampleNumber", sampleNumber);
        params.put("historyNumber", historyNumber);
        params.put("sampleHistoryValues", sampleHistoryValues);
        formShowParameter.setCustomParams(params);
        formShowParameter.setPageId(MDS_FILTERCONTRASTFIELD);

        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A cancelled picker or one returning nothing leaves all fields untouched.
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        String actionId = event.getActionId();
        // Current rows are read once here; results go to whichever sample or history row is
        // current when the picker closes.
        int sampleRow = this.getModel().getEntryCurrentRowIndex(SAMPLEENTRYENTITY);
        int historyRow = this.getModel().getEntryCurrentRowIndex(HISTORYENTRYENTITY);
        if (returnData instanceof Map) {
            Map<String, String> data = (Map<String, String>) returnData;
            // Filter pickers return a map with the filter JSON and the bill number it was built
            // for.
            if (SPSELECTFILTERCALLBACK.equals(actionId) || HPSELECTFILTERCALLBACK.equals(actionId) || RPSELECTFILTERCALLBACK.equals(actionId)) {
                String filter = data.get("filter");
                String billNumber = data.get("billNumber");
                // The readable description is made from the JSON against the returned bill number,
                // not the one the picker was opened with.
                FilterBuilder filterBuilder = ProbabilityUtil.getFilterBuilder(filter, billNumber);
                String filterDesc = filterBuilder.getFilterString();
                if (SPSELECTFILTERCALLBACK.equals(actionId)) {
                    this.getModel().setValue(SPSELECTFILTERVAL, filter, sampleRow);
                    this.getModel().setValue(SPSELECTFILTER, filterDesc, sampleRow);
                }
                if (HPSELECTFILTERCALLBACK.equals(actionId)) {
                    this.getModel().setValue(HPSELECTFILTERVAL, filter, historyRow);
                    this.getModel().setValue(HPSELECTFILTER, filterDesc, historyRow);
                }
            }
            // Dimension pickers return field keys mapped to display names.
            if (SPSELECTDIMENSIONCALLBACK.equals(actionId) || HPSELECTDIMENSIONCALLBACK.equals(actionId)) {
                // For example {f1=Name1, f2=Name2} gives "f1,f2" in the hidden field and
                // "Name1；Name2" on screen, both in the map's iteration order.
                String keys = String.join(",", data.keySet());
                String values = String.join("；", data.values());
                if (SPSELECTDIMENSIONCALLBACK.equals(actionId)) {
                    this.getModel().setValue(SPSELECTDIMENSIONVAL, keys, sampleRow);
                    this.getModel().setValue(SPSELECTDIMENSION, values, sampleRow);
                }
                if (HPSELECTDIMENSIONCALLBACK.equals(actionId)) {
                    this.getModel().setValue(HPSELECTDIMENSIONVAL, keys, historyRow);
                    this.getModel().setValue(HPSELECTDIMENSION, values, historyRow);
                }
            }
        }
        // Sort and contrast pickers return arrays in which the first two elements are stored and
        // elements 2 and 3 are display names.
        if (returnData instanceof List) {
            List<String[]> listData = (List<String[]>) returnData;
            // 去掉汉字别名，只保留前两个值
            List<String[]> data = listData.stream().map(m -> new String[]{m[0], m[1]}).collect(Collectors.toList());
            String jsonData = JSON.toJSONString(data);
            if (SPSORTCALLBACK.equals(actionId) || HPSORTCALLBACK.equals(actionId)) {
                // 获取汉字别名
                String nameValues = listData.stream().map(m -> String.join(" ", m[2], m[3])).collect(Collectors.joining("；"));
                if (SPSORTCALLBACK.equals(actionId)) {
                    this.getModel().setValue(SPSORTVAL, jsonData, sampleRow);
                    this.getModel().setValue(SPSORT, nameValues, sampleRow);
                }
                if (HPSORTCALLBACK.equals(actionId)) {
                    this.getModel().setValue(HPSORTVAL, jsonData, historyRow);
                    this.getModel().setValue(HPSORT, nameValues, historyRow);
                }
            }
            if (SAMPLEHISTORYFILTERCALLBACK.equals(actionId)) {
                // 获取汉字别名
                String nameValues = listData.stream().map(m -> String.join("->", m[2], m[3])).collect(Collectors.joining("；"));
                // Written to the header without a row index, matching how
                // openFilterContrastFieldView reads it.
                this.getModel().setValue(SAMPLEHISTORYFILTERVAL, jsonData);
                this.getModel().setValue(SAMPLEHISTORYFILTER, nameValues);
            }
        }
    }
}
