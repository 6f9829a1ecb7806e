/*
 * Tests the plan data maintenance list and bill (mds_mdsplandata) and the per-user input bills
 * (mds_mdsplandatamulti) it opens. setUp saves users 1 and 2, a version and a plan data bill built
 * with helpers imported from FCPlanDataColumnentryPluginTest. The as method switches the current
 * user, so two users can compete for the same modify lock through MutexHelper. The tests cover
 * visible buttons, admin and input editing under the lock, new bills, clear settings, and input
 * import and export. Outcomes are read from the last message, the shown forms, the page cache and
 * the store.
 */
package kd.mmc.mds.formplugin;

import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.TODAY;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.bill;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.last;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.material;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.open;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.impt.ImportStartPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class MdsPlanDataTest {
    /**
     * Version that the plan data bill and every input bill point to through fcvrnnum.
     */
    DynamicObject version;
    /**
     * Plan data bill for material M1 on the single date TODAY, shared by every test.
     */
    DynamicObject plan;

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bos_user", "id", 1L, "name", "张三");
        TestData.save("bos_user", "id", 2L, "name", "李四");
        version = version("1", "0", null, 2);
        plan = bill(version, List.of(TODAY), material("M1"));
    }

    static void as(long user) {
        // Replaces the request context with one for the given user id, always passing 1L as the
        // second argument.
        RequestContext.set(new RequestContext(String.valueOf(user), 1L));
    }

    @Test
    void maintenanceButtonsFollowPermissionStatusAndViewMode() {
        // In view mode both the admin and the input update buttons show; edit mode hides the input
        // one.
        FormView view = open("mds_mdsplandata", plan.getPkValue(), OperationStatus.VIEW);
        assertTrue(view.isVisible("bar_adminupdate") && view.isVisible("bar_inputupdate"));
        assertFalse(open("mds_mdsplandata", plan.getPkValue(), OperationStatus.EDIT).isVisible("bar_inputupdate"));
        // After these two permission items are revoked for user 1, the bill hides only admin
        // update. The list hides admin update and input import but keeps input export.
        PermissionServiceHelper.revoke(1L, 1L, "mds_mdsplandata", "1GW3227G5+6G");
        PermissionServiceHelper.revoke(1L, 1L, "mds_mdsplandata", "1GW3GN1RD4RH");
        view = open("mds_mdsplandata", plan.getPkValue(), OperationStatus.VIEW);
        assertEquals(List.of(false, true), List.of(view.isVisible("bar_adminupdate"), view.isVisible("bar_inputupdate")));
        ListView list = TestData.list("mds_mdsplandata");
        assertEquals(List.of(false, false, true), List.of(list.isVisible("adminupdate"), list.isVisible("inputimport"), list.isVisible("inputexport")));
    }

    @Test
    void adminAndInputUsersEditUnderALock() {
        plan.set("billstatus", "C");
        EntityStore.save(plan);
        FormView view = open("mds_mdsplandata", plan.getPkValue(), OperationStatus.VIEW);
        // Admin update reopens the same bill in edit mode and stores billstatus "A". It sends
        // setFormStatus 1 to the client and gives user "1" the modify lock on the bill.
        view.itemClick("bar_adminupdate", "adminupdate");
        FormView admin = view.getLastShownForm();
        assertEquals(List.of(plan.getPkValue(), OperationStatus.EDIT), List.of(admin.getModel().getDataEntity().getPkValue(),
                admin.getFormShowParameter().getStatus()));
        assertEquals("A", EntityStore.load("mds_plandata", plan.getPkValue()).get("billstatus"));
        assertEquals(1, view.getClientActions().get("setFormStatus"));
        assertEquals("1", MutexHelper.getHolder("mds_mdsplandata", plan.getPkValue(), "modify"));

        // User 2 is refused admin update with a message naming the admin who holds the lock, and
        // no form opens. Input update also opens nothing while that lock is held.
        as(2);
        FormView other = open("mds_mdsplandata", plan.getPkValue(), OperationStatus.VIEW);
        other.itemClick("bar_adminupdate", "adminupdate");
        assertEquals("管理员张三 正在PC端编辑该记录，请稍后再试或联系系统管理员。", last(other));
        assertTrue(other.getShownForms().isEmpty());
        other.itemClick("bar_inputupdate", "inputupdate");
        FormView input = other.getLastShownForm();
        assertNull(input);
        as(1);
        // Closing the admin form as user 1 releases the lock.
        admin.close();
        assertNull(MutexHelper.getHolder("mds_mdsplandata", plan.getPkValue(), "modify"));

        as(2);
        // Now input update creates an input bill owned by user 2 for the same version. User 2
        // holds the modify lock on that input bill, not on the plan data bill.
        other.itemClick("bar_inputupdate", "inputupdate");
        input = other.getLastShownForm();
        DynamicObject child = EntityStore.load("mds_mdsplandatamulti", input.getModel().getDataEntity().getPkValue());
        assertEquals(List.of(2L, version.getPkValue()), List.of(child.getDynamicObject("creator").getPkValue(), child.getDynamicObject("fcvrnnum").getPkValue()));
        assertEquals("2", MutexHelper.getHolder("mds_mdsplandatamulti", child.getPkValue(), "modify"));
    }

    @Test
    void listOpensOneEditableRowOrOffersTheViewWhenLocked() {
        // A second bill, on another version, saved with billstatus "B".
        DynamicObject submitted = bill(version("1", "1", "Mon", 1), List.of(TODAY), material("M2"));
        submitted.set("billstatus", "B");
        EntityStore.save(submitted);
        ListView list = TestData.list("mds_mdsplandata");
        list.getBillList().selectRows(plan.getPkValue(), submitted.getPkValue());
        // Admin update from the list needs exactly one selected row, and it refuses the bill with
        // billstatus "B" as already submitted.
        list.itemClick("adminupdate", null);
        assertEquals("只能选择一条数据。", last(list));
        list.getBillList().selectRows(submitted.getPkValue());
        list.itemClick("adminupdate", null);
        assertEquals("已提交不能进行修改操作。", last(list));
        list.getBillList().selectRows(plan.getPkValue());
        // Input update from the list opens the input bill form for the selected row.
        list.itemClick("inputupdate", null);
        FormView input = list.getLastShownForm();
        assertEquals("mds_mdsplandatamulti", input.getFormId());

        as(2);
        ListView other = TestData.list("mds_mdsplandata");
        other.getBillList().selectRows(plan.getPkValue());
        // User 2's admin update now meets the lock from user 1's input editing. The list names the
        // input user and asks whether to open the view instead, and Yes opens the same bill in
        // view mode.
        other.itemClick("adminupdate", null);
        assertEquals("录入人张三 正在PC端编辑该记录，请稍后再试或联系系统管理员。是否进入查看界面？", last(other));
        other.confirm(MessageBoxResult.Yes);
        assertEquals(OperationStatus.VIEW, other.getLastShownForm().getFormShowParameter().getStatus());
        assertEquals(plan.getPkValue(), other.getLastShownForm().getModel().getDataEntity().getPkValue());
    }

    @Test
    void newOpensAnInputUserBillWithTheFilteredOrg() {
        FormView view = open("mds_mdsplandata", plan.getPkValue(), OperationStatus.VIEW);
        // New on the bill opens an input bill in add-new mode and leaves the shown bill on the
        // plan.
        view.invokeOperation("new");
        assertEquals(List.of("mds_mdsplandatamulti", OperationStatus.ADDNEW), List.of(view.getLastShownForm().getFormId(),
                view.getLastShownForm().getFormShowParameter().getStatus()));
        assertEquals(plan.getPkValue(), view.getModel().getDataEntity().getPkValue());
        DynamicObject org = TestData.save("bos_org", "number", "O2");
        ListView list = TestData.list("mds_mdsplandata");
        // With the list filtered by org O2, the new input bill takes O2 as its org.
        list.search(Map.of("org.id", org.getPkValue()));
        list.invokeOperation("new");
        assertEquals(org.getPkValue(), ((DynamicObject) list.getLastShownForm().getModel().getValue("org")).getPkValue());
    }

    @Test
    void clearSettingsClearNowOrOnSchedule() {
        ListView list = TestData.list("mds_mdsplandata");
        list.getBillList().selectRows(plan.getPkValue());
        list.invokeOperation("clearset");
        FormView settings = list.getLastShownForm();
        assertEquals("mds_clear_set", settings.getFormId());
        // Returning op 1 with runningtype "0" clears at once: both entry tables of the bill end up
        // empty, and the clear log records syncresult "A".
        settings.returnDataToParent(new HashMap<>(Map.of("op", 1, "runningtype", "0")));
        settings.close();
        assertEquals("清空任务分发成功。", last(list));
        FormView cleared = open("mds_mdsplandata", plan.getPkValue(), OperationStatus.VIEW);
        assertEquals(List.of(0, 0), List.of(cleared.getModel().getEntryRowCount("entryentity"), cleared.getModel().getEntryRowCount("dateentity")));
        assertEquals("A", EntityStore.loadAll("mds_clearsetlog").get(0).get("syncresult"));

        list.invokeOperation("clearset");
        settings = list.getLastShownForm();
        // runningtype "1" with predtime 3600 saves an enabled schedule instead. Its job parameters
        // list the selected bill's version under fcvrnnum.
        settings.returnDataToParent(new HashMap<>(Map.of("op", 1, "runningtype", "1", "predtime", 3600)));
        settings.close();
        DynamicObject schedule = EntityStore.loadAll("sch_schedule").get(0);
        assertEquals("1", schedule.get("enable"));
        assertEquals(List.of(version.getPkValue()), ((Map<?, ?>) EntityStore.load("sch_job", schedule.getDynamicObject("job").getPkValue())
                .getRawValue("params")).get("fcvrnnum"));
    }

    @Test
    void inputImportReplacesTheUsersBillsOfTheVersion() {
        // Input bills for the same version from users 1 and 2; only user 1's bill is expected to
        // be replaced by the import.
        DynamicObject mine = TestData.save("mds_mdsplandatamulti", "fcvrnnum", version, "creator", 1L, "remark", "旧");
        DynamicObject others = TestData.save("mds_mdsplandatamulti", "fcvrnnum", version, "creator", 2L);
        ListView list = TestData.list("mds_mdsplandata");
        list.getBillList().selectRows(plan.getPkValue());
        list.itemClick("inputimport", null);
        // Input import first warns that it overwrites all of the current input user's data. Yes
        // opens the import form with the multi-import plugin set as a custom parameter.
        assertEquals("录入人引入会覆盖当前录入人的所有数据。", last(list));
        list.confirm(MessageBoxResult.Yes);
        FormView importForm = list.getLastShownForm();
        assertEquals("kd.mmc.mds.opplugin.FCPlanDataColumnentryMDSMultiImportPlugin", importForm.getFormShowParameter().getCustomParam("ImportPlugin"));
        JSONObject row = JSONObject.parseObject("{\"fcvrnnum\": {\"number\": \"" + version.getString("number") + "\"}, \"billno\": \"新\"}");
        JSONObject unknown = JSONObject.parseObject("{\"fcvrnnum\": {\"number\": \"NOPE\"}}");
        // Of the two uploaded rows, only the second, whose version number matches no version, gets
        // a log entry, under key 2.
        assertEquals(List.of(2), List.copyOf(((ImportStartPlugin) importForm.getPlugins().get(0)).upload(List.of(row, unknown)).getLogs().keySet()));
        assertTrue(importForm.isClosed());
        // After the import the form is closed and user 1's old bill is deleted, while user 2's
        // bill stays. User 1 is left with a single bill, whose billno comes from the uploaded row.
        assertNull(EntityStore.load("mds_mdsplandatamulti", mine.getPkValue()));
        assertTrue(EntityStore.exists("mds_mdsplandatamulti", others.getPkValue()));
        assertEquals(List.of("新"), EntityStore.loadAll("mds_mdsplandatamulti").stream().filter(b -> b.getLong("creator") == 1L)
                .map(b -> b.get("billno")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void exportChoosesTheInputUsersAndHyperlinksOpenTheView() {
        ListView list = TestData.list("mds_mdsplandata");
        list.itemClick("inputexport", null);
        // The answer to the input export question sets the export type kept in the page cache. No
        // stores the "-all" input type and Yes the plain input type; the ordinary exportlist
        // operation stores mds_mdsplandata.
        list.confirm(MessageBoxResult.No);
        assertEquals("mds_mdsplandatamulti-all", list.getPageCache().get("exporttype"));
        list.itemClick("inputexport", null);
        list.confirm(MessageBoxResult.Yes);
        assertEquals("mds_mdsplandatamulti", list.getPageCache().get("exporttype"));
        list.invokeOperation("exportlist");
        assertEquals("mds_mdsplandata", list.getPageCache().get("exporttype"));
        // A billno hyperlink opens the bill in view mode.
        list.hyperLinkClick(plan.getPkValue(), "billno");
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) list.getLastShownForm().getFormShowParameter()).getStatus());
    }
}
