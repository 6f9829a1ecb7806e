/*
 * Runs the list of relation records and uses the showMode custom parameter to title the list and
 * limit its rows. preOpenForm sets the list caption for the Forecast or MDS mode. setFilter keeps
 * only records whose target version belongs to the group numbered "0" for Forecast or "1"
 * otherwise. beforeShowBill titles the opened bill and passes showMode on, which FcCorlFormPlugin
 * then reads in mdsInit.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FcCorlListPlugin extends AbstractListPlugin {
    private static final String KEY_SHOWMODE = "showMode";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formParameter = (FormShowParameter) e.getSource();

        Map<String, Object> customParams = formParameter.getCustomParams();

        // The value is cast to String; any mode other than Forecast or MDS leaves the caption
        // unchanged.
        if (customParams.get(KEY_SHOWMODE) != null) {
            String showMode = (String) customParams.get(KEY_SHOWMODE);
            switch (showMode) {
                case "Forecast":
                    formParameter.setCaption(ResManager.loadKDString("预测关系记录", "FcCorlListPlugin_0", "mmc-mds-formplugin",new Object[]{}));
                    break;
                case "MDS":
                    formParameter.setCaption(ResManager.loadKDString("需求计划关系记录", "FcCorlListPlugin_1", "mmc-mds-formplugin",new Object[]{}));
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String fcvrntype = this.getView().getFormShowParameter().getCustomParam(KEY_SHOWMODE);

        // A null mode and MDS both map to group number "1", so the list then shows only records
        // whose target version is in that group.
        String vrnType = "1";
        if ("Forecast".equals(fcvrntype)) {
            vrnType = "0";
        }

        //获取版本类别对应的版本分组
        QFilter[] qfilters = new QFilter[]{new QFilter("number", "=", vrnType), new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")
        };
        DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);

        // With no matching group, the method returns before adding a filter, setting the order or
        // calling super, so the list is not restricted by version.
        if (groups.isEmpty()) {
            return;
        }

        //筛选出属于该分组的版本
        qfilters = new QFilter[]{new QFilter("group", "=", groups.get(0).get("id")),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")
        };
        // Versions must belong to the first matching group and also have enable "1" and status
        // "C".
        DynamicObjectCollection numbers = QueryServiceHelper.query("mds_vrds", "number", qfilters);

        Object[] numberArray = new Object[numbers.size()];

        for (int i = 0; i < numbers.size(); i++) {
            numberArray[i] = numbers.get(i).get("number");
        }

        QFilter qfilter = new QFilter("tgtvrnnum.number", "in", numberArray);

        List<QFilter> filters = e.getQFilters();
        filters.add(qfilter);
        e.setQFilters(filters);
        // Rows are sorted newest first by creation time.
        e.setOrderBy("createtime desc");
        super.setFilter(e);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String fcvrntype = this.getView().getFormShowParameter().getCustomParam(KEY_SHOWMODE);

        // With a blank mode, the bill opens with its default caption and no showMode, so its form
        // plugin skips mode setup.
        if (StringUtils.isBlank(fcvrntype)) {
            return;
        }

        switch (fcvrntype) {
            case "Forecast":
                e.getParameter().setCaption(ResManager.loadKDString("预测关系记录", "FcCorlListPlugin_0", "mmc-mds-formplugin",new Object[]{}));
                break;
            case "MDS":
                e.getParameter().setCaption(ResManager.loadKDString("需求计划关系记录", "FcCorlListPlugin_1", "mmc-mds-formplugin",new Object[]{}));
                break;
            default:
                break;
        }

        // Forwarding the mode lets the bill's form plugin cache it and choose its picker filters.
        e.getParameter().getCustomParams().put(KEY_SHOWMODE, fcvrntype);
    }

}
