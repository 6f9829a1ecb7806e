/*
 * Rewrites list query filters before loading: an "id" filter's value becomes a Long, and a filter
 * on property "1" becomes an id equality filter using the text after the first "#".
 */
package kd.mmc.mds.formplugin;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description: 计划数据历史列表
 */
public class PlanDataHistoryListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //id过滤值转为长整型；属性为"1"时取"#"后的值作为id等值过滤
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qFilter : qFilters) {
            // Null entries in the filter list are skipped.
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            if ("id".equals(property)) {
                qFilter.__setValue(Long.valueOf(qFilter.getValue().toString()));
            } else if ("1".equals(property)) {
                String value = qFilter.getValue().toString();
                String[] values = value.split("#");
                // Example: a value of "a#42" becomes id = 42.
                qFilter.__setValue(Long.valueOf(values[1]));
                qFilter.__setProperty("id");
                qFilter.__setCP("=");
            }
        }
    }
}
