/*
 * Runs the purchase-quota form end to end from a main method. It saves two organisations and a
 * material, then saves a quota whose two allocation rows point at the same organisation. It opens
 * that quota in a form view and drives save, an edit of the second row, and submit through the
 * view. Finally it reloads the stored quota and prints its status, material name and each
 * allocation row, so the console shows what the form's operations left in the database.
 */
import java.text.SimpleDateFormat;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: does the host's part for the purchase-quota form (mds_quotadata) with PurQuotaAllocatePlugin.
 */
public class QuotaAllocateExample {
    public static void main(String[] args) throws Exception {
        // Each master record is saved at once and returned, so it already has a primary key when
        // the quota refers to it.
        DynamicObject east = save("bos_org", "1001", "华东工厂");
        DynamicObject south = save("bos_org", "1002", "华南工厂");
        DynamicObject material = save("bd_material", "M-001", "电机");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        // A quota that came in with two allocation rows for the same organisation, as an import leaves it.
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("mds_quotadata");
        quota.set("org", east);
        quota.set("material", material);
        quota.set("materialname", material.getString("name"));
        quota.set("effectDate", day.parse("2027-01-01"));
        quota.set("loseDate", day.parse("2027-12-31"));
        // Each addNew appends a row, and the following get uses that row's index (0, then 1), so
        // each pair of calls must stay together and in this order.
        DynamicObjectCollection rows = quota.getDynamicObjectCollection("entryentity");
        rows.addNew().set("allocateorg", east);
        rows.get(0).set("quotamod", 60);
        rows.addNew().set("allocateorg", east);
        rows.get(1).set("quotamod", 40);
        SaveServiceHelper.save(new DynamicObject[] {quota});

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mds_quotadata");
        // The view opens the already saved quota by its primary key, which is why the quota is
        // saved above before the view is opened.
        parameter.setPkId(quota.getPkValue());
        FormView view = FormView.open(parameter);
        IDataModel model = view.getModel();

        System.out.println("save -> " + view.invokeOperation("save").isSuccess());
        // Row index 1 is the second allocation row, the one that repeats the first row's
        // organisation; setValue takes the new organisation by primary key.
        model.setValue("allocateorg", south.getPkValue(), 1);
        System.out.println("second row now " + ((DynamicObject) model.getValue("allocateorg", 1)).getString("name"));
        System.out.println("submit -> " + view.invokeOperation("submit").isSuccess());
        view.getMessages().forEach(m -> System.out.println("shown: " + m.trim()));

        DynamicObject saved = EntityStore.load("mds_quotadata", quota.getPkValue());
        System.out.println("saved: status " + saved.getString("status") + ", material " + saved.getString("materialname"));
        for (DynamicObject row : saved.getDynamicObjectCollection("entryentity")) {
            System.out.println("  " + row.getDynamicObject("allocateorg").getString("name") + " " + row.getBigDecimal("quotamod"));
        }
    }

    private static DynamicObject save(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
