/*
 * Edits stock status adjust rules whose entry rows each hold a filter condition. Clicking the
 * filter condition cell opens the filter condition form modally, seeded with the filter already
 * stored for that row. When that form closes, the returned filter is saved in the value field and
 * its readable text in the visible cell of the current row. Before this form closes, the entry's
 * filter value property is passed to ProbabilityUtil.setBizChanged together with the whole data
 * entity.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * @Description 备货调整状态规则编辑界面插件
 */
public class StockStatusRuleEditPlugin extends AbstractFormPlugin {
    private static final String MDS_STOCKUPSTATUS = "mds_stockupstatus";
    private static final String MDS_FILTERCONDITION = "mds_filtercondition";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MATCHELEMENT = "matchelement";
    private static final String FILTERCONDITION = "filtercondition";
    private static final String FILTERCONDITIONVAL = "filterconditionval";
    private static final String FILTERCONDITIONCALLBACK = "filterconditioncallback";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both cells get click listeners, but click only reacts to the filter condition key.
        this.addClickListeners(MATCHELEMENT,FILTERCONDITION);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast expects each registered click source to be a text field inside an entry. The
        // row used is that entry's current row.
        TextEdit textEdit = (TextEdit) evt.getSource();
        String entryKey = textEdit.getEntryKey();
        int row = this.getModel().getEntryCurrentRowIndex(entryKey);
        String key = textEdit.getKey();
        if(FILTERCONDITION.equals(key)) {
            openFilterConditionView(MDS_STOCKUPSTATUS, FILTERCONDITIONVAL,row, FILTERCONDITIONCALLBACK);
        }
    }

    /**
     * 关闭前处理分录中过滤条件值字段的业务变更标记
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<String> properties = Collections.singletonList(FILTERCONDITIONVAL);
        ProbabilityUtil.setBizChanged(dataEntity,ENTRYENTITY,properties);
    }

    /**
     * Opens the form modally with the target bill number and the filter stored at the given row,
     * so the dialog starts from the existing condition. Closing it calls back with the given
     * action id.
     */
    private void openFilterConditionView(String billNumber, String filterField,int row, String callBackActionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(MDS_FILTERCONDITION);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        Map<String, Object> params = new HashMap<>(16);
        Object filterValue = this.getModel().getValue(filterField, row);
        params.put("billNumber", billNumber);
        params.put("filter", filterValue);
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A null or blank return ends here and leaves the row unchanged.
        if(StringUtils.isBlank(returnData)){
            return;
        }
        String actionId = event.getActionId();
        // The row is read again at close time as the current row of entryentity, not carried over
        // from the open call.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if (returnData instanceof Map) {
            Map<String,String> dataMap = (Map) returnData;
            if(FILTERCONDITIONCALLBACK.equals(actionId)){
                String filter = dataMap.get("filter");
                String billNumber = dataMap.get("billNumber");
                // The raw filter string is kept for later reuse, and FilterBuilder turns it into
                // the description shown to the user. billNumber tells it which entity the filter
                // applies to.
                FilterBuilder filterBuilder = ProbabilityUtil.getFilterBuilder(filter, billNumber);
                String filterDesc = filterBuilder.getFilterString();
                this.getModel().setValue(FILTERCONDITIONVAL, filter, row);
                this.getModel().setValue(FILTERCONDITION, filterDesc,row);
            }

        }
    }
}
