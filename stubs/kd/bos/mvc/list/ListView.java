// Stand-in for the Kingdee Cosmic platform: the list of an entity; its operations act on the selected rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected String pluginListKey() {
        return "listplugins";
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected Class<? extends Control> controlType(String key) {
        if ("billlistap".equals(key)) {
            return BillList.class;
        }
        return "toolbarap".equals(key) ? Toolbar.class : super.controlType(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    public void refresh() {
        getBillList().refresh();
    }

    public void clearSelection() {
        getBillList().clearSelection();
    }

    /** The user confirms the rows chosen in a look-up list. */
    public void returnSelection() {
        returnDataToParent(getBillList().getSelectedRows());
        close();
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey) || "close".equals(operateKey)) {
            if ("refresh".equals(operateKey)) {
                refresh();
            }
            return super.doOperation(operateKey, option);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getBillFormId(),
                getBillList().getSelectedRows().getPrimaryKeyValues(), option);
        refresh();
        return result;
    }
}
