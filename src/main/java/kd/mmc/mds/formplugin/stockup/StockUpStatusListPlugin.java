/*
 * Serves as the list plugin for stock-up adjust status records and overrides the list's filter,
 * after-operation, close callback and hyperlink click hooks.
 */
package kd.mmc.mds.formplugin.stockup;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description 备货调整状态列表界面插件
 */
public class StockUpStatusListPlugin extends AbstractListPlugin {
    /**
     * Keys of the three stock-up sources and of the stock-up mode and stock-up status forms.
     */
    private static final String BOM = "bom";
    private static final String HISTORYUSAGE = "historyusage";
    private static final String CUSTOMERDEMAND = "customerdemand";
    private static final String MDS_STOCKUPMODE = "mds_stockupmode";
    private static final String MDS_STOCKUPSTATUS = "mds_stockupstatus";

    @Override
    public void setFilter(SetFilterEvent e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

    }

    private void doFetchData() {

    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

    }
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    }
}
