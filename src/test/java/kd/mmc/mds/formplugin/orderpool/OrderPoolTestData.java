/*
 * Builds a fixture for the order pool tests. Its field initializers, which Java runs in
 * declaration order before the constructor body, save two orgs, two materials and the three sale
 * orders. The constructor then registers the sale order entity and a field transfer from sale
 * order fields to pool fields. Last, it saves a data configuration that uses that transfer with a
 * billstatus filter. setting() points a saved pull setting at that configuration, so it needs a
 * constructed instance, while pool() and day() are static.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.formplugin.TestData;

/** A data source on sale orders (audited ones only) and three orders: SO-1 (org1, two lines), SO-2 (org2), SO-3 (org1, unaudited). */
final class OrderPoolTestData {
    DynamicObject org1 = TestData.save("bos_org", "number", "O1");
    DynamicObject org2 = TestData.save("bos_org", "number", "O2");
    DynamicObject m1 = TestData.save("bd_material", "number", "M1");
    DynamicObject m2 = TestData.save("bd_material", "number", "M2");
    DynamicObject so1 = order("SO-1", org1, "C", m1, 5, m2, 3);
    DynamicObject so2 = order("SO-2", org2, "C", m1, 2);
    DynamicObject so3 = order("SO-3", org1, "A", m2, 1);
    DynamicObject dataconf;

    OrderPoolTestData() {
        TestData.save("bos_entityobject", "id", "sm_salorder", "number", "sm_salorder");
        DynamicObject transfer = BusinessDataServiceHelper.newDynamicObject("mrp_billfieldtransfer");
        transfer.set("srcbill", "sm_salorder");
        String[] map = {"billno", "salbillno", "org", "proorg", "billentry.material", "material", "billentry.qty", "unscheduledproqty",
            "billentry.deliverydate", "deliverydate"};
        // The array holds source, destination pairs read two at a time, so billno goes to
        // salbillno and billentry.qty to unscheduledproqty; an odd length would fail on map[i +
        // 1].
        for (int i = 0; i < map.length; i += 2) {
            DynamicObject row = transfer.getDynamicObjectCollection("entryentity").addNew();
            row.set("srcfield", map[i]);
            row.set("destfield", map[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {transfer});
        dataconf = TestData.save("mrp_resource_dataconf_rgt", "number", "DS-1", "enable", "1", "billfieldtransfer", transfer.getPkValue(),
                "filter_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[\"C\"]}]}");
    }

    /** The pull setting the user saved, on this data source. */
    DynamicObject setting() {
        return TestData.save("mds_orderpoolsetdata", "status", "C", "runningtype", "0", "dataconf", dataconf.getPkValue());
    }

    /**
     * materialQty alternates material and quantity, so so1 gets two lines, M1 with 5 and M2 with
     * 3, each due on 10 June 2024.
     */
    private static DynamicObject order(String billno, DynamicObject org, String status, Object... materialQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("billno", billno);
        bill.set("org", org);
        bill.set("billstatus", status);
        for (int i = 0; i < materialQty.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", materialQty[i]);
            row.set("qty", materialQty[i + 1]);
            row.set("deliverydate", day(10));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** A pool row of the order number with the given field, value pairs. */
    static DynamicObject pool(String salbillno, Object... fieldValues) {
        // salbillno is set after the pairs are saved, so it wins over any salbillno among them,
        // and the row is saved a second time to store it.
        DynamicObject row = TestData.save("mds_orderpooldata", fieldValues);
        row.set("salbillno", salbillno);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** The given day of June 2024. */
    static Date day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so calls with the same day give equal Dates at midnight
        // in the default time zone.
        c.clear();
        c.set(2024, Calendar.JUNE, dayOfMonth);
        return c.getTime();
    }
}
