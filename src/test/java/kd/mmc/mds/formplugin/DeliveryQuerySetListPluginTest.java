/*
 * Tests the list operations of a delivery query set. They count rows of sch_task to see how many
 * times the query task ran. Each test first resets the TestData store. The "run" operation accepts
 * exactly one selected row. "runset" opens a dialog whose btnrunning button either runs the query
 * at once or saves the chosen timing into setval and enables a sch_schedule row;
 * JobClient.firePlan then runs that schedule.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;

class DeliveryQuerySetListPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Reads the status of every sch_task row, so the list length is the number of query runs so
     * far.
     */
    private static List<String> runs() {
        return QueryServiceHelper.query("sch_task", "status", null).stream().map(t -> t.getString("status")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void runStartsTheQueryTaskOnOneRowOnly() {
        DynamicObject first = TestData.save("mds_deliveryqueryset", "number", "DQ-1");
        DynamicObject second = TestData.save("mds_deliveryqueryset", "number", "DQ-2");
        ListView list = TestData.list("mds_deliveryqueryset");
        list.getBillList().selectRows(first.getPkValue(), second.getPkValue());
        list.invokeOperation("run");
        // With two rows selected, the operation only posts a message and starts no task, so the
        // run list stays empty.
        assertEquals(List.of("一次只能选择一行数据进行设置。"), list.getMessages());
        assertEquals(List.of(), runs());

        list.getBillList().selectRows(first.getPkValue());
        list.invokeOperation("run");
        assertEquals(List.of("COMPLETED"), runs());
    }

    @Test
    void runSetSavesTheTimingAndSchedulesTheQuery() {
        DynamicObject set = TestData.save("mds_deliveryqueryset", "number", "DQ-1");
        ListView list = TestData.list("mds_deliveryqueryset");
        list.getBillList().selectRows(set.getPkValue());
        list.invokeOperation("runset");
        FormView dialog = list.getLastShownForm();
        // With the dialog left at its defaults, btnrunning runs the query at once and adds one
        // COMPLETED task.
        dialog.click("btnrunning");
        assertEquals(List.of("COMPLETED"), runs());

        list.invokeOperation("runset");
        dialog = list.getLastShownForm();
        // runningtype "1" with predtime 0 schedules the run instead of running it, so no new task
        // appears until the plan fires.
        dialog.getModel().setValue("runningtype", "1");
        dialog.getModel().setValue("predtime", 0);
        dialog.click("btnrunning");
        assertEquals("发货查询运算任务分发成功。", list.getMessages().get(0));
        DynamicObject saved = EntityStore.load("mds_deliveryqueryset", set.getPkValue());
        // setval holds the dialog settings as JSON, and planid links the saved set to its
        // sch_schedule row.
        assertEquals("1", JSON.parseObject(saved.getString("setval")).getString("runningtype"));
        assertEquals("1", EntityStore.load("sch_schedule", saved.getString("planid")).getString("enable"));
        // Firing the plan by hand runs the scheduled query and adds the second COMPLETED entry.
        JobClient.firePlan(saved.getString("planid"));
        assertEquals(List.of("COMPLETED", "COMPLETED"), runs());
    }
}
