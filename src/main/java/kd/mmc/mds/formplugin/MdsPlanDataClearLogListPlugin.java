/*
 * List plugin that keeps the default filter and shows the cleanup log rows with the most recent
 * start date first.
 */
package kd.mmc.mds.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 排产数据清理日志列表插件
 */
public class MdsPlanDataClearLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("startdate desc");
    }
}
