/*
 * Tests the scheduled tasks that clear and snapshot planning data. Each test builds versions and
 * plan bills through TestData, dispatches a task class as a job, and then checks the stored rows
 * and the last log the task wrote. setUp resets TestData before every test, so row counts and
 * lastLog see only that test's data. lastLog takes the final element of loadAll, so it treats list
 * order as save order.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.mmc.mds.common.util.MDSCreatePlanTask;
import kd.mmc.mds.formplugin.TestData;

class PlanDataTasksTest {
    /**
     * Route for the raw SQL count queries that count runs against the tables behind the entities.
     */
    static final DBRoute PUR = new DBRoute("pur");

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * The job info carries the task class name, "t" for its other two text arguments, and params
     * as its parameter map. The tests read the effects right after this returns, so they treat the
     * dispatch as finished by then.
     */
    static void run(Class<?> task, Map<String, Object> params) {
        JobClient.dispatch(MDSCreatePlanTask.jobInfo(task.getName(), "t", "t", params));
    }

    /**
     * Saves an mds_vrds version record; every test here passes vertype "1".
     */
    static DynamicObject version(String number, String vertype) {
        return TestData.save("mds_vrds", "number", number, "vertype", vertype);
    }

    /** A plan bill of the version with one row of qty 10 on one date. */
    static DynamicObject plan(DynamicObject version) {
        DynamicObject bill = TestData.save("mds_plandata", "fcvrnnum", version);
        // The date row maps column key qty1 to a target date of now, and the entry row sets qty1
        // to 10. The bill is saved again below because these rows are added after TestData.save
        // already stored it.
        bill.getDynamicObjectCollection("dateentity").addNew().set("fieldkey", "qty1");
        bill.getDynamicObjectCollection("dateentity").get(0).set("targetdate", new java.util.Date());
        bill.getDynamicObjectCollection("entryentity").addNew().set("qty1", 10);
        EntityStore.save(bill);
        return bill;
    }

    static int count(String table) {
        // Returns 0 when the result set has no row. The table name is concatenated into the SQL,
        // so only the fixed names used in these tests go in.
        return DB.query(PUR, "select count(*) from " + table, new Object[0], rs -> rs.next() ? rs.getInt(1) : 0);
    }

    static DynamicObject lastLog(String entity) {
        // logs.get(-1) throws on an empty list, so call this only after a task has written a log.
        List<DynamicObject> logs = EntityStore.loadAll(entity);
        return logs.get(logs.size() - 1);
    }

    @Test
    void clearTaskDeletesTheVersionsPlanAndForecastRows() {
        DynamicObject v1 = version("V1", "1");
        // V2 gets no plan bill or forecast, so the clear task must report it as missing.
        DynamicObject v2 = version("V2", "1");
        plan(v1);
        DynamicObject forecast = TestData.save("mds_data", "fcvrnnum", v1);
        forecast.getDynamicObjectCollection("detailentity").addNew();
        EntityStore.save(forecast);
        // The map is wrapped in a HashMap because Map.of is immutable, and fcvrnnum is put here
        // and replaced later.
        Map<String, Object> params = new HashMap<>(Map.of("runningtype", "0", "predtime", 0, "repeat", false));
        params.put("fcvrnnum", new ArrayList<>(List.of(v1.getPkValue(), v2.getPkValue())));
        run(ClearMdsPlanDataTask.class, params);
        // All three entry tables must be empty afterwards, covering both the plan bill's rows and
        // the forecast's detail row of V1.
        assertEquals(List.of(0, 0, 0), List.of(count("t_mds_fcdatatsentry"), count("t_mds_dateentry"), count("t_mds_fcdatadtlent")));
        DynamicObject log = lastLog("mds_clearsetlog");
        // Overall result is "B" because V2 is reported as no longer existing. The log still has
        // two entries, one for each requested version.
        assertEquals(List.of("B", "V2：单据已经不存在。", 2), List.of(log.get("syncresult"), log.get("errorinfo"),
                log.getDynamicObjectCollection("entryentity").size()));

        // No version has pk 99. The expected error then has no version number before it, unlike
        // the V2 case.
        params.put("fcvrnnum", new ArrayList<>(List.of(99L)));
        run(ClearMdsPlanDataTask.class, params);
        assertEquals(List.of("B", "单据已经不存在。"), List.of(lastLog("mds_clearsetlog").get("syncresult"), lastLog("mds_clearsetlog").get("errorinfo")));
    }

    @Test
    void snapshotTaskTakesEveryBillInBatches() {
        DynamicObject v1 = version("V1", "1");
        DynamicObject v2 = version("V2", "1");
        Set<String> ids = new java.util.HashSet<>();
        // Bills alternate between v1 and v2, giving 250 for each version.
        for (int i = 0; i < 500; i++) {
            ids.add(plan(i % 2 == 0 ? v1 : v2).getPkValue().toString());
        }
        run(FastPhotoTask.class, new HashMap<>(Map.of("billno", ids, "coverflag", "1")));
        assertEquals(500, EntityStore.loadAll("mds_fastphoto").size());
        DynamicObject log = lastLog("mds_fastphotolog");
        assertEquals("A", log.get("syncresult"));
        assertEquals(Set.of("A"), log.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("result")).collect(Collectors.toSet()));
        // The 500 bills over two versions produce two log entries, each with result "A".
        assertEquals(2, log.getDynamicObjectCollection("entryentity").size());

        // An empty billno set still writes a log with result "A" and no entries.
        run(FastPhotoTask.class, new HashMap<>(Map.of("billno", Set.of())));
        assertEquals("A", lastLog("mds_fastphotolog").get("syncresult"));
        assertTrue(lastLog("mds_fastphotolog").getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void snapshotSetTaskSnapshotsTheChosenVersionsOrReportsMissingData() {
        DynamicObject v1 = version("V1", "1");
        DynamicObject empty = version("V2", "1");
        plan(v1);
        // coverflag "0" with v1, which has a plan, and V2, which has none.
        run(FastPhotoSetTask.class, new HashMap<>(Map.of("fastphototype", "mds_vrds", "billno",
                Set.of(v1.getPkValue().toString(), empty.getPkValue().toString()), "coverflag", "0")));
        DynamicObject log = lastLog("mds_fastphotolog");
        // The overall result stays "A" even though V2 is reported as having empty demand data.
        assertEquals(List.of("A", "[V2]：版本需求数据为空。"), List.of(log.get("syncresult"), log.get("errorinfo")));
        assertEquals(1, EntityStore.loadAll("mds_fastphoto").size());
        run(FastPhotoSetTask.class, new HashMap<>(Map.of("fastphototype", "mds_vrds", "billno", Set.of(v1.getPkValue().toString()), "coverflag", "0")));
        // Running the same version again with coverflag "0" adds no second snapshot; the count
        // stays at 1.
        assertEquals(1, EntityStore.loadAll("mds_fastphoto").size());

        DynamicObject type = TestData.save("mds_dmtp", "number", "DT1");
        // The mds_dmtp type DT1 has no version data, so the run fails with "B" and logs no
        // entries.
        run(FastPhotoSetTask.class, new HashMap<>(Map.of("fastphototype", "mds_dmtp", "billno", Set.of(type.getPkValue().toString()))));
        log = lastLog("mds_fastphotolog");
        assertEquals(List.of("B", "[DT1]：需求类型版本数据为空，请重新设置。"), List.of(log.get("syncresult"), log.get("errorinfo")));
        assertTrue(log.getDynamicObjectCollection("entryentity").isEmpty());
    }
}
