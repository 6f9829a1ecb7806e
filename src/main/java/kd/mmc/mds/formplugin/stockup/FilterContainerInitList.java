/*
 * When the list opens with a non-empty "number" custom parameter, that value becomes the default
 * of the "logid.number" filter column. If the parameter is empty or the column is absent, the
 * filter keeps its own defaults.
 */
package kd.mmc.mds.formplugin.stockup;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 按自定义参数 number 设置 logid.number 过滤默认值的列表插件
 */
public class FilterContainerInitList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        if (StringUtils.isNotEmpty(number)) {
            FilterColumn filterColumn = e.getFilterColumn("logid.number");
            if (filterColumn != null) {
                filterColumn.setDefaultValues(new Object[]{number});
            }
        }
    }
}
