// Stand-in for the Kingdee Cosmic platform: the view of a bill or base data: loads by key, saves to the store through its operations.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BillView extends BaseView {
    /** The operations that store the bill; a custom key leaves its unsaved changes. */
    private static final Set<String> STORING = Set.of("save", "submit", "audit", "unaudit", "enable", "disable", "delete");

    @Override
    protected void loadData() {
        Object pk = ((BillShowParameter) showParameter).getPkId();
        if (pk == null || showParameter.getStatus() == OperationStatus.ADDNEW && !EntityStore.exists(getEntityId(), pk)) {
            createNewData();
            return;
        }
        load(pk);
    }

    /** Loads the bill with that key into the form. */
    public void load(Object pk) {
        DynamicObject data = EntityStore.load(getEntityId(), pk);
        if (data == null) {
            throw new IllegalStateException("no " + getEntityId() + " with id " + pk);
        }
        model.createNewData(data);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterLoadData(e));
    }


    @Override
    protected boolean checksDataChangeOnClose() {
        return true;
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        switch (operateKey) {
            case "refresh":
                if (EntityStore.exists(getEntityId(), model.getDataEntity().getPkValue())) {
                    load(model.getDataEntity().getPkValue());
                    bindData();
                }
                return super.doOperation(operateKey, option);
            case "new":
            case "addnew":
                createNewData();
                bindData();
                return super.doOperation(operateKey, option);
            case "close":
                return super.doOperation(operateKey, option);
            default:
                String key = "saveandnew".equals(operateKey) ? "save" : operateKey;
                OperationResult result = OperationServiceHelper.executeOperate(key, getEntityId(),
                        new DynamicObject[] {model.getDataEntity(true)}, option);
                if (result.isSuccess() && STORING.contains(key)) {
                    model.setDataChanged(false);
                    if ("saveandnew".equals(operateKey)) {
                        createNewData();
                        bindData();
                    }
                }
                return result;
        }
    }
}
