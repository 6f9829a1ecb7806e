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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/** Versions, materials and forecast rows (entity and raw tables) for the calculation tests. */
public final class ForecastData {
    private static final DBRoute PUR = new DBRoute("pur");

    private ForecastData() {
    }

    /** Monday of next week plus the given days, at midnight. */
    public static Date nextWeek(int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtil.findTheWeekMonday(new Date()));
        c.add(Calendar.DATE, 7 + days);
        return c.getTime();
    }

    public static DynamicObject version(String number, String cytype, String dayofweek) {
        return TestData.save("mds_vrds", "number", number, "name", number, "status", "C", "enable", "1", "cytype", cytype,
                "dayofweek", dayofweek);
    }

    public static DynamicObject material(String number) {
        DynamicObject m = TestData.save("bd_material", "number", number, "name", number);
        DB.execute(PUR, "insert into t_bd_material(fid, fnumber, fstatus, fenable, fbaseunit) values(?, ?, 'C', '1', 7)",
                new Object[] {m.getPkValue(), number});
        return m;
    }

    /** The version's forecast data with rows {material, date, qty, prodorg}. */
    public static DynamicObject data(DynamicObject version, Object[]... rows) {
        DynamicObject data = TestData.save("mds_data", "billno", version.getString("number"), "fcvrnnum", version, "billstatus", "C");
        DB.execute(PUR, "insert into t_mds_fcdata(fid, ffcvrnnum, fbillno) values(?, ?, ?)",
                new Object[] {data.getPkValue(), version.getPkValue(), version.getString("number")});
        for (Object[] row : rows) {
            DB.execute(PUR, "insert into t_mds_fcdatadtlent(fid, fentryid, fseq, fmaterialid, fdatenode, ffcqty, fprodorg, fbaseunitid) "
                    + "values(?, ?, 0, ?, ?, ?, ?, 7)", new Object[] {data.getPkValue(), kd.bos.orm.EntityStore.nextId(),
                    ((DynamicObject) row[0]).getPkValue(), row[1], new BigDecimal(row[2].toString()), row[3]});
        }
        return data;
    }

    /** Rows of the version's forecast data as "material date qty prodorg", ordered. */
    public static List<String> detail(DynamicObject version) {
        List<String> rows = new ArrayList<>();
        Object fid = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] {new QFilter("fcvrnnum", "=", version.getPkValue())}).get("id");
        for (Row row : DB.queryDataSet("test", PUR, "select m.fnumber, d.fdatenode, d.ffcqty, d.fprodorg from t_mds_fcdatadtlent d "
                + "join t_bd_material m on m.fid = d.fmaterialid where d.fid = ? order by m.fnumber, d.fdatenode, d.fprodorg",
                new Object[] {fid})) {
            rows.add(row.getString("fnumber") + " " + new java.text.SimpleDateFormat("MM-dd").format(row.getDate("fdatenode")) + " "
                    + row.getBigDecimal("ffcqty").stripTrailingZeros().toPlainString() + " " + row.getString("fprodorg"));
        }
        return rows;
    }

    public static String md(Date date) {
        return new java.text.SimpleDateFormat("MM-dd").format(date);
    }

    /** A submitted forecast calculation scheme from the source version into the target. */
    public static DynamicObject plan(DynamicObject source, DynamicObject target, String changeway, int mod) {
        return TestData.save("mds_forecastcalplan", "billno", "FCP-1", "sourcetype", "mds_vrds", "forecast", source,
                "predversion", target, "billstatus", "C", "changeway", changeway, "outlookperiod", 60, "mod", new BigDecimal(mod));
    }

    public static DynamicObject forecastcal(DynamicObject plan) {
        if (!kd.bos.orm.EntityStore.exists("bos_org", 1L)) {
            TestData.save("bos_org", "id", 1L, "name", "总部");
        }
        return TestData.save("mds_forecastcal", "number", "FC-1", "fcalplan", plan, "predversion", plan.get("predversion"),
                "createorg", 1L);
    }
}
