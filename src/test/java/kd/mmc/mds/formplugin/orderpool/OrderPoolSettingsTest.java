/*
 * Tests the order pool data source settings. It covers saving and scheduling the pull from the
 * list, loading saved timing into the settings dialog, the checks and return data of both settings
 * dialogs, and the immediate pull. OrderPoolTestData provides sales orders and a data source
 * record. setting() is called only where a saved setting has to exist beforehand.
 */
package kd.mmc.mds.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.formplugin.TestData;

class OrderPoolSettingsTest {
    private OrderPoolTestData data;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Created fresh after each reset, so its records exist in the cleared store.
        data = new OrderPoolTestData();
    }

    private static List<String> pooled() {
        // Bill numbers of all pool rows, sorted and with duplicates kept. A sales order with two
        // lines shows up twice.
        return QueryServiceHelper.query("mds_orderpooldata", "salbillno", null, "salbillno").stream()
                .map(r -> r.getString("salbillno")).collect(Collectors.toList());
    }

    private static Date daysFromNow(int days) {
        // Negative days give a past date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    @Test
    void settingsAreSavedAndThePullIsScheduled() {
        ListView list = TestData.list("mds_orderpooldata");
        DynamicObject gone = TestData.save("mrp_resource_dataconf_rgt", "number", "DS-2", "enable", "1");
        list.invokeOperation("getsettings");
        FormView dialog = list.getLastShownForm();
        dialog.getModel().setValue("dataconf", gone.getPkValue());
        // The chosen data source is deleted before the pull, so the list reports that no data
        // source is set.
        EntityStore.delete("mrp_resource_dataconf_rgt", gone.getPkValue());
        dialog.click("btnobtain");
        assertEquals(List.of("未设置数据源，请先在[获取设置]中设置。"), list.getMessages());

        list.invokeOperation("getsettings");
        dialog = list.getLastShownForm();
        dialog.getModel().setValue("dataconf", data.dataconf.getPkValue());
        dialog.getModel().setValue("runningtype", "1");
        dialog.getModel().setValue("predtime", 3600);
        dialog.getModel().setValue("repeat", true);
        dialog.getModel().setValue("day1", true);
        dialog.getModel().setValue("day3", true);
        dialog.click("btnobtain");
        assertEquals("获取任务分发成功。", list.getMessages().get(1));
        DynamicObject setting = QueryServiceHelper.queryOne("mds_orderpoolsetdata", "id,status,daysofweek,planid", null);
        assertEquals("C", setting.getString("status"));
        // day1 and day3 are stored as "1,3" and become MON,WED in the cron. predtime 3600 gives
        // hour 1.
        assertEquals("1,3", setting.getString("daysofweek"));
        DynamicObject plan = EntityStore.load("sch_schedule", setting.getString("planid"));
        assertEquals("0 0 1 ? * MON,WED", plan.getString("cronexpression"));
        // Nothing is pooled until the plan fires.
        assertEquals(List.of(), pooled());
        JobClient.firePlan(setting.getString("planid"));
        assertEquals(List.of("SO-1", "SO-1", "SO-2"), pooled());

        list.invokeOperation("getsettings");
        dialog = list.getLastShownForm();
        dialog.getModel().setValue("runningtype", "0");
        dialog.click("btnok");
        // Switching to run type "0" and confirming adds no message, stores the new run type and
        // keeps the existing plan.
        assertEquals(2, list.getMessages().size());
        assertEquals("0", EntityStore.load("mds_orderpoolsetdata", setting.get("id")).getString("runningtype"));
        assertTrue(EntityStore.exists("sch_schedule", plan.getPkValue()));
    }

    @Test
    void settingsDialogLoadsTheSavedTimingAndKeepsItsRules() {
        DynamicObject saved = data.setting();
        saved.set("runningtype", "1");
        saved.set("predtime", 7200);
        saved.set("repeat", true);
        saved.set("repeattype", "0");
        // Stored days "7,3" are out of order, yet they load as day7 and day3 checked and day1
        // unchecked.
        saved.set("daysofweek", "7,3");
        saved.set("losedate", daysFromNow(5));
        SaveServiceHelper.save(new DynamicObject[] {saved});
        ListView list = TestData.list("mds_orderpooldata");
        list.invokeOperation("getsettings");
        FormView dialog = list.getLastShownForm();
        assertEquals(7200, dialog.getModel().getValue("predtime"));
        assertTrue(dialog.isEnabled("predtime"));
        assertEquals(Boolean.TRUE, dialog.getModel().getValue("day7"));
        assertEquals(Boolean.TRUE, dialog.getModel().getValue("day3"));
        assertEquals(Boolean.FALSE, dialog.getModel().getValue("day1"));
        assertEquals(data.dataconf.getPkValue(), ((DynamicObject) dialog.getModel().getValue("dataconf")).getPkValue());

        dialog.getModel().setValue("losedate", daysFromNow(-1));
        // A past loss date is cleared to null right away.
        assertNull(dialog.getModel().getValue("losedate"));
        dialog.getModel().setValue("repeattype", "1");
        // Changing the repeat type clears the checked days.
        assertEquals(Boolean.FALSE, dialog.getModel().getValue("day7"));
        dialog.getModel().setValue("runningtype", "0");
        // Run type "0" resets predtime to -1 and disables the field.
        assertEquals(-1, dialog.getModel().getValue("predtime"));
        assertFalse(dialog.isEnabled("predtime"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsDialogsReturnTheirChoice() {
        FormView dialog = TestData.form("mds_orderpoolsets");
        dialog.click("btnok");
        // Checks run in order: data source, then appointment time, then a weekday when repeating
        // weekly.
        assertEquals(List.of("数据源不能为空，请输入数据源。"), dialog.getMessages());
        dialog.getModel().setValue("dataconf", data.dataconf.getPkValue());
        dialog.getModel().setValue("runningtype", "1");
        dialog.click("btnok");
        assertEquals("预约时间不能为空，请输入预约时间。", dialog.getMessages().get(1));
        // predtime 0 passes the check; only an empty value fails.
        dialog.getModel().setValue("predtime", 0);
        dialog.getModel().setValue("repeat", true);
        dialog.click("btnok");
        assertEquals("时间重复类型为周时，请选择周内的计划执行时间。", dialog.getMessages().get(2));
        dialog.getModel().setValue("day7", true);
        dialog.click("btnok");
        Map<String, Object> result = (Map<String, Object>) dialog.getReturnData();
        // Confirm returns op 0 and cancel returns op 2. The chosen days come back as a list of
        // strings.
        assertEquals(0, result.get("op"));
        assertEquals(0, result.get("predtime"));
        assertEquals(List.of("7"), result.get("daysofweek"));
        assertEquals(data.dataconf.getPkValue(), result.get("dataconf"));
        FormView other = TestData.form("mds_orderpoolsets");
        other.click("btncancel");
        assertEquals(2, ((Map<String, Object>) other.getReturnData()).get("op"));

        FormView pull = TestData.form("mds_orderpoolgetsetting");
        pull.click("btnobtain");
        assertEquals(List.of("数据源不能为空，请输入数据源。"), pull.getMessages());
        pull.getModel().setValue("dataconf", data.dataconf.getPkValue());
        pull.click("btnobtain");
        // The pull dialog returns op 1 and closes itself.
        assertEquals(1, ((Map<String, Object>) pull.getReturnData()).get("op"));
        assertTrue(pull.isClosed());
    }

    @Test
    void pullNowCopiesTheFilteredOrdersOnce() {
        ListView list = TestData.list("mds_orderpooldata");
        list.invokeOperation("getorderimediatly");
        assertEquals(List.of("未设置数据源，请先在[获取设置]中设置。"), list.getMessages());

        data.setting();
        list.invokeOperation("getorderimediatly");
        list.invokeOperation("getorderimediatly");
        // The counts are of sales orders, not pool rows: two orders give three rows. The second
        // pull adds none.
        assertEquals(List.of("获取订单完成：新增2张，失败0张。", "获取订单完成：新增0张，失败0张。"), list.getMessages().subList(1, 3));
        assertEquals(List.of("SO-1", "SO-1", "SO-2"), pooled());
        assertEquals(3, list.getBillList().getData().size());
        DynamicObject line = QueryServiceHelper.queryOne("mds_orderpooldata", "material.number,proorg.number,unscheduledproqty,deliverydate",
                new QFilter[] {new QFilter("salbillno", "=", "SO-2")});
        assertEquals("M1", line.getString("material.number"));
        assertEquals("O2", line.getString("proorg.number"));
        assertEquals(0, line.getBigDecimal("unscheduledproqty").compareTo(BigDecimal.valueOf(2)));
        // SO-2's line is copied with material M1, production org O2, quantity 2 and delivery
        // day(10).
        assertEquals(OrderPoolTestData.day(10), line.getDate("deliverydate"));

        data.dataconf.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {data.dataconf});
        // Once the data source is disabled, the pull stops with a message asking to enable it.
        list.invokeOperation("getorderimediatly");
        assertEquals("数据源已禁用，请先启用[获取设置]中数据源。", list.getMessages().get(3));
    }
}
