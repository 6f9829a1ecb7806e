/*
 * Lets the user pick records from the conm_type list for a text field and stores the picks as
 * three comma-joined strings. Clicking the name field opens a multi-select list limited to status
 * C and enable 1, with a close callback keyed by the field name. On return, up to 50 selected rows
 * are written as numbers, names and ids, each in the same order, so position i in every string
 * refers to the same record.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 物料备货参数设置：物料备货策略设置插件
 *
 */
public class MaterialBackUpEditPlugin extends AbstractFormPlugin {

    private static final String CONM_TYPE = "conm_type";
    private static final String CONMTYPENUMBER = "conmtypenumber";
    private static final String CONMTYPENAME = "conmtypename";
    private static final String CONMTYPEID = "conmtypeid";

    @Override
    public void registerListener(EventObject e) {
        TextEdit conmtype = this.getControl(CONMTYPENAME);
        // Clicks on the name field are the only ones registered here.
        conmtype.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (CONMTYPENAME.equals(key)) {
            // The second argument requests multi-select.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(CONM_TYPE, true, 0);
            // The action id equals the field key so closedCallBack can recognise this list's
            // return.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, CONMTYPENAME));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            this.getView().showForm(listShowParameter);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A close without selection returns nothing, leaving the fields unchanged.
        if (StringUtils.isBlank(returnData)) {
            return;
        }

        if (CONMTYPENAME.equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
            // More than 50 rows shows a message and changes nothing; exactly 50 is accepted.
            if (col.size() > 50) {
                getView().showMessage(ResManager.loadKDString("最多选中50条数据",
                    "MaterialBackUpEditPlugin_0", "mmc-mds-formplugin"));
                return;
            }

            List<String> numberList = new ArrayList<>(16), nameList = new ArrayList<>(16);
            List<String> idList = new ArrayList<>(16);
            // Two rows numbered M01 and M02 with ids 101 and 102 give "M01,M02" and "101,102".
            for (ListSelectedRow row : col) {
                numberList.add(row.getNumber());
                nameList.add(row.getName());
                idList.add(String.valueOf(row.getPrimaryKeyValue()));
            }
            // The new strings replace previous values rather than appending to them.
            getModel().setValue(CONMTYPENUMBER, String.join(",", numberList));
            getModel().setValue(CONMTYPENAME, String.join(",", nameList));
            getModel().setValue(CONMTYPEID, String.join(",", idList));
        }
    }
}
