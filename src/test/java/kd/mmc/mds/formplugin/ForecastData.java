/*
 * Builds the data the calculation tests need: forecast versions, materials, forecast data bills,
 * schemes, calculation bills and set-off definitions, each saved through TestData or
 * SaveServiceHelper. data enters its rows through a bill view, then saves and audits the bill.
 * detail reads the rows back with plain SQL over the "pur" route and formats each one as text. md
 * formats dates the same way, so tests can build the expected strings.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/** Versions, materials and forecast rows for the calculation tests. */
public final class ForecastData {
    /**
     * Route for the raw SQL in detail, which reads the forecast detail and material tables
     * directly.
     */
    private static final DBRoute PUR = new DBRoute("pur");

    private ForecastData() {
    }

    /** Monday of next week plus the given days, at midnight. */
    public static Date nextWeek(int days) {
        Calendar c = Calendar.getInstance();
        // Adding 7 to this week's Monday gives next week's Monday, so nextWeek(0) is next Monday
        // and nextWeek(1) is the Tuesday after it.
        c.setTime(DateUtil.findTheWeekMonday(new Date()));
        c.add(Calendar.DATE, 7 + days);
        return c.getTime();
    }

    public static DynamicObject version(String number, String cytype, String dayofweek) {
        // Versions are saved with status "C" and enable "1"; dayofweek may be null.
        return TestData.save("mds_vrds", "number", number, "name", number, "status", "C", "enable", "1", "cytype", cytype,
                "dayofweek", dayofweek);
    }

    public static DynamicObject material(String number) {
        // Each call saves a new measure unit pcs with precision 0 as the base unit, so materials
        // never share a unit record.
        return TestData.save("bd_material", "number", number, "name", number, "baseunit",
                TestData.save("bd_measureunits", "number", "pcs", "precision", 0, "precisionaccount", 1));
    }

    /** The version's forecast data, entered and audited on a bill, with rows {material, date, qty, prodorg}. */
    public static DynamicObject data(DynamicObject version, Object[]... rows) {
        FormView bill = TestData.bill("mds_data", null);
        bill.getModel().setValue("billno", version.getString("number"));
        bill.getModel().setValue("fcvrnnum", version);
        for (Object[] row : rows) {
            int i = bill.getModel().createNewEntryRow("detailentity");
            // Values map to fields by position. A shorter row leaves the later fields unset, and a
            // row with more than four values runs past this array.
            String[] fields = {"materialid", "datenode", "fcqty", "prodorg"};
            for (int f = 0; f < row.length; f++) {
                bill.getModel().setValue(fields[f], row[f], i);
            }
        }
        // The bill is saved before it is audited.
        bill.invokeOperation("save");
        bill.invokeOperation("audit");
        return bill.getModel().getDataEntity();
    }

    /** Rows of the version's forecast data as "material date qty prodorg", ordered. */
    public static List<String> detail(DynamicObject version) {
        List<String> rows = new ArrayList<>();
        // queryOne takes the id of the version's forecast data bill, so the version is expected to
        // have one such bill.
        Object fid = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] {new QFilter("fcvrnnum", "=", version.getPkValue())}).get("id");
        // Rows are sorted by material number, date and prodorg, so the list order is stable for
        // assertions.
        for (Row row : DB.queryDataSet("test", PUR, "select m.fnumber, d.fdatenode, d.ffcqty, d.fprodorg from t_mds_fcdatadtlent d "
                + "join t_bd_material m on m.fid = d.fmaterialid where d.fid = ? order by m.fnumber, d.fdatenode, d.fprodorg",
                new Object[] {fid})) {
            rows.add(row.getString("fnumber") + " " + new java.text.SimpleDateFormat("MM-dd").format(row.getDate("fdatenode")) + " "
                    + row.getBigDecimal("ffcqty").stripTrailingZeros().toPlainString() + " " + row.getString("fprodorg"));
        }
        return rows;
    }

    /**
     * Uses the same MM-dd pattern as detail, so expected rows can be built from nextWeek dates.
     */
    public static String md(Date date) {
        return new java.text.SimpleDateFormat("MM-dd").format(date);
    }

    /** A submitted forecast calculation scheme from the source version into the target. */
    public static DynamicObject plan(DynamicObject source, DynamicObject target, String changeway, int mod) {
        // Every scheme gets billno FCP-1, billstatus "C" and an outlook period of 60, and mod is
        // stored as a BigDecimal.
        return TestData.save("mds_forecastcalplan", "billno", "FCP-1", "sourcetype", "mds_vrds", "forecast", source,
                "predversion", target, "billstatus", "C", "changeway", changeway, "outlookperiod", 60, "mod", new BigDecimal(mod));
    }

    public static DynamicObject forecastcal(DynamicObject plan) {
        // The org with pk 1 is saved only when it is missing, so repeated calls in one test do not
        // save it twice.
        if (!kd.bos.orm.EntityStore.exists("bos_org", 1L)) {
            TestData.save("bos_org", "id", 1L, "name", "总部");
        }
        // The calculation bill is numbered FC-1 and takes the scheme's target version as its own
        // predversion.
        return TestData.save("mds_forecastcal", "number", "FC-1", "fcalplan", plan, "predversion", plan.get("predversion"),
                "createorg", 1L);
    }

    /** A set-off definition: the supply versions set off by the sales versions. */
    public static DynamicObject setting(String number, List<DynamicObject> supplies, DynamicObject... sales) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("mds_setoffsetting");
        s.set("number", number);
        // Each supply version becomes a row of entryentityg, and each sales version a row of
        // entryentitys.
        supplies.forEach(v -> s.getDynamicObjectCollection("entryentityg").addNew().set("providersetid", v));
        for (DynamicObject v : sales) {
            s.getDynamicObjectCollection("entryentitys").addNew().set("salesetid", v);
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s;
    }

    public static DynamicObject tool(String number, DynamicObject... settings) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("mds_setofftool");
        t.set("number", number);
        for (DynamicObject s : settings) {
            // One entryentity row per set-off setting, in the order given.
            t.getDynamicObjectCollection("entryentity").addNew().set("setoffsetting", s);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t;
    }
}
