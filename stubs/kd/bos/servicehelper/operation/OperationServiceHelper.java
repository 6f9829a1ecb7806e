// Stand-in for the Kingdee Cosmic platform: runs the standard operations (save, submit, audit, enable...) on the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    /** Loads each key of the entity and applies the operation; a missing key is reported as an error. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        List<OperateErrorInfo> missing = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = EntityStore.load(entity, pk);
            if (obj == null) {
                missing.add(new OperateErrorInfo(pk, "No " + entity + " with key " + pk));
            } else {
                objs.add(obj);
            }
        }
        OperationResult result = executeOperate(opKey, entity, objs.toArray(new DynamicObject[0]), option);
        for (OperateErrorInfo error : missing) {
            result.addErrorInfo(error);
        }
        return result;
    }

    /**
     * The standard operation on the given objects: "save" stores; "submit", "audit", "unaudit" set the status to
     * B, C, A and store; "enable"/"disable" set enable "1"/"0" and store; "delete" deletes; any other key does nothing.
     * Every object handled is reported in getSuccessPkIds().
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        String key = opKey == null ? "" : opKey;
        for (DynamicObject obj : objs == null ? new DynamicObject[0] : objs) {
            if (obj == null) {
                continue;
            }
            switch (key) {
                case "save":
                    EntityStore.save(obj);
                    break;
                case "submit":
                    setAndSave(obj, statusField(obj.getDataEntityType()), "B");
                    break;
                case "audit":
                    setAndSave(obj, statusField(obj.getDataEntityType()), "C");
                    break;
                case "unaudit":
                    setAndSave(obj, statusField(obj.getDataEntityType()), "A");
                    break;
                case "enable":
                    setAndSave(obj, "enable", "1");
                    break;
                case "disable":
                    setAndSave(obj, "enable", "0");
                    break;
                case "delete":
                    EntityStore.delete(entity != null ? entity : obj.getDataEntityType().getName(), obj.getPkValue());
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    /** The type's first bill status field, else a field named "billstatus" or "status" ("billstatus" when neither). */
    public static String statusField(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BillStatusProp) {
                return p.getName();
            }
        }
        if (type.getProperty("billstatus") == null && type.getProperty("status") != null) {
            return "status";
        }
        return "billstatus";
    }

    private static void setAndSave(DynamicObject obj, String field, String value) {
        obj.set(field, value);
        EntityStore.save(obj);
    }
}
