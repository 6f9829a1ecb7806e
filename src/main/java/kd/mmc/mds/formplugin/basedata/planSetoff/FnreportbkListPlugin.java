/*
 * Limits the set-off log filter on a list to recent set-off logs. When the filter panel is set up,
 * the newest mds_setofflog record supplies the field's default value. When the field's options are
 * fetched, a custom filter limits them to the numbers of the newest logs. Both queries sort by id
 * descending, so "newest" means the largest id in each case.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FnreportbkListPlugin extends AbstractListPlugin {

    /**
     * 过滤器初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        FilterColumn filterColumn = args.getFilterColumn("setofflogid.number");
        // Fetches at most one row, the log with the largest id, and reads only its id.
        DynamicObjectCollection query = QueryServiceHelper.query("mds_setofflog",
                "id", null, "id desc", 1);
        if (!query.isEmpty()) {
            List<Object> defaultValues = new ArrayList<>(1);
            // The default is the id turned into text, not the log's number; for example, a newest
            // id of 1024 becomes "1024".
            defaultValues.add(query.get(0).get("id").toString());
            filterColumn.setDefaultValues(defaultValues);
        }
        super.filterContainerInit(args);
    }

    /**
     * 设置过滤事件，添加自定义过滤
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        if ("setofflogid.number".equals(args.getFieldName())) {
            // Returns up to five rows, largest ids first, and fewer when fewer logs exist.
            DynamicObjectCollection query = QueryServiceHelper.query("mds_setofflog",
                    "id,number", null, "id desc", 5);
            List<String> lstno = new ArrayList<>(5);
            for (DynamicObject dynamicObject : query) {
                lstno.add(dynamicObject.getString("number"));
            }
            // With no logs at all, no filter is added and the options stay unrestricted.
            if (!lstno.isEmpty()) {
                args.addCustomQFilter(new QFilter("number", "in", lstno));
            }
        }

    }

}
