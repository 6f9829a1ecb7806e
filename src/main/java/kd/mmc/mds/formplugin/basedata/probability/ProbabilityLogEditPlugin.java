/*
 * Shows a probability log with its filter grid built from the destination bill of the log's
 * algorithm definition. The grid is then filled with the condition saved as JSON in the first row
 * of the result entry. When no algorithm definition is set, the grid is left as it is.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * @description: 概率计算F7 FormRulePlugin
 */
public class ProbabilityLogEditPlugin extends AbstractFormPlugin {

    private static final String RESULTENTRYENTITY = "resultentryentity";
    private static final String ALGORITHMDEF = "algorithmdef";
    private static final String RPSELECTFILTERVAL = "rpselectfilterval";
    private static final String FILTERGRIDAP = "filtergridap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        // 算法定义
        DynamicObject algorithmDef = (DynamicObject) getModel().getValue(ALGORITHMDEF);
        // Without an algorithm definition there is no destination bill to build the grid from, so
        // the grid is not touched.
        if (algorithmDef != null) {
            // 值参定义
            String destBill = algorithmDef.getString("destbill.id");
            ProbabilityUtil.initFilterGridByNumber(destBill, filterGrid);
            getView().updateView(FILTERGRIDAP);
            DynamicObjectCollection resultEntry =  getModel().getEntryEntity(RESULTENTRYENTITY);
            if (resultEntry != null && !resultEntry.isEmpty()) {
                // Only the first result row carries the condition that is restored, and later rows
                // are not read.
                DynamicObject entry =  resultEntry.get(0);
                String filterStr = entry.getString(RPSELECTFILTERVAL);
                if (StringUtils.isNotEmpty(filterStr)) {
                    // 赋值
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr,FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }
            }
        }
    }
}
