/*
 * Lets the user edit a filter condition for the bill type named by the custom parameter
 * "billNumber", starting from any condition passed in as "filter". afterBindData sets up the
 * grid's fields from that bill number and then restores the earlier condition on top of them.
 * Clicking OK serializes the grid's current condition to JSON and returns it to the parent, along
 * with the unchanged bill number, under the same two keys. The parent can therefore pass the
 * returned map straight back to reopen the form with the same state.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 条件数据筛选编辑
 */
public class FilterConditionEditPlugin extends AbstractBillPlugIn {
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click only ever handles that key.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> parameterParams  = parameter.getCustomParams();
        String filter = (String) parameterParams.get("filter");
        String number = (String) parameterParams.get("billNumber");
        // With no bill number the grid is neither set up nor filled, and the view is not
        // refreshed.
        if(StringUtils.isNotEmpty(number)){
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            // The fields are set up first, and the stored condition is then applied over them.
            ProbabilityUtil.initFilterGridByNumber(number, filterGrid);
            // 有初值，则赋值
            if(StringUtils.isNotEmpty(filter)){
                // The string is the JSON that click writes, so SerializationUtils is used in both
                // directions on the same FilterCondition type.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                filterGrid.SetValue(filterCondition);
                filterGrid.getFilterGridState();
            }
            // Refreshes the grid so the client shows the new fields and value.
            this.getView().updateView(FILTERGRIDAP);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        Map<String, Object> params = new HashMap<>(16);
        // 取当前按钮的key
        final String key = btn.getKey();
        if (BTNOK.equals(key)) {
            // 取筛选条件信息
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            // This JSON is what afterBindData parses on the next opening.
            String filter =  SerializationUtils.toJsonString(filterGridState.getFilterCondition());
            FormShowParameter parameter = getView().getFormShowParameter();
            Map<String, Object> parameterParams  = parameter.getCustomParams();
            // The bill number is echoed back unchanged, so the parent receives both keys in one
            // map.
            String number = (String) parameterParams.get("billNumber");
            params.put("filter", filter);
            params.put("billNumber", number);
             // 赋值回传
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }
}
