/*
 * Tests the calculating, progress and suspend behaviour of the mds_dpsplanexec form against
 * TestData fixtures, rebuilt before each test with org 1 and site scheme SS-1. The tests check the
 * refusal messages, and that the scheme's "modify" lock is held by user "1" during a run. They
 * also check that the lock is freed when a run is refused or the record's enable becomes "C".
 * Further tests cover progress values and tree entries, and confirm that suspend from the list
 * leaves nothing selected.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DPSPlanExecEditPluginTest {
    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bos_org", "id", 1L, "name", "总部");
        scheme = TestData.save("mds_siteschemedef", "number", "SS-1");
    }

    /**
     * Adds one tree entry under pid and saves the whole record, so a later reload or progress tick
     * sees it.
     */
    private static void tree(DynamicObject exec, long pid, String name) {
        DynamicObject row = exec.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("pid", pid);
        row.set("entrytreename", name);
        SaveServiceHelper.save(new DynamicObject[] {exec});
    }

    @Test
    void calculatingChecksLocksAndSavesOrRenumbers() {
        FormView fresh = TestData.bill("mds_dpsplanexec", null);
        // An unsaved bill shows predtime -1.
        assertEquals(-1, fresh.getModel().getValue("predtime"));
        fresh.invokeOperation("calculating");
        DynamicObject bare = TestData.save("mds_dpsplanexec", "number", "DE-0", "createorg", 1L);
        FormView noScheme = TestData.bill("mds_dpsplanexec", bare.getPkValue());
        noScheme.invokeOperation("calculating");
        // Without a site scheme, the progress bar never starts.
        assertFalse(((ProgressBar) noScheme.getControl("progressbarap")).isStarted());

        DynamicObject exec = TestData.save("mds_dpsplanexec", "number", "DE-1", "createorg", 1L, "dpssitescheme", scheme);
        // User "2" takes the scheme's modify lock, then the context switches back to user "1" so
        // the view sees the scheme as in use.
        RequestContext.set(new RequestContext("2", 1L));
        MutexHelper.require("mds_siteschemedef", scheme.getPkValue(), "modify", true, new StringBuilder());
        RequestContext.set(new RequestContext("1", 1L));
        FormView view = TestData.bill("mds_dpsplanexec", exec.getPkValue());
        view.invokeOperation("calculating");
        // The three refusal messages are checked in order: unsaved bill, missing scheme, scheme
        // locked by another user.
        assertEquals(List.of("请先保存后再进行运算。", "供应组织分配方案不能为空。", "供应组织分配方案正在被其他运算方案使用，稍后请重试。"),
                List.of(fresh.getMessages().get(0), noScheme.getMessages().get(0), view.getMessages().get(0)));

        // After the other user's lock is gone, the same operation starts progress and the lock is
        // held by user "1".
        MutexHelper.release("mds_siteschemedef", String.valueOf(scheme.getPkValue()), "modify");
        view.invokeOperation("calculating");
        assertTrue(((ProgressBar) view.getControl("progressbarap")).isStarted());
        assertEquals("1", MutexHelper.getHolder("mds_siteschemedef", scheme.getPkValue(), "modify"));

        // Once the saved record has enable "C", running calculating again is expected to yield a
        // different record id with a number other than DE-1.
        exec.set("enable", "C");
        SaveServiceHelper.save(new DynamicObject[] {exec});
        view = TestData.bill("mds_dpsplanexec", exec.getPkValue());
        view.invokeOperation("calculating");
        assertNotEquals(exec.getPkValue(), view.getModel().getValue("id"));
        assertNotEquals("DE-1", EntityStore.load("mds_dpsplanexec", view.getModel().getValue("id")).getString("number"));
    }

    @Test
    void theSchemeIsFreedWhenARunIsRefusedOrOver() {
        DynamicObject noOrg = TestData.save("mds_dpsplanexec", "number", "DE-2", "dpssitescheme", scheme);
        FormView view = TestData.bill("mds_dpsplanexec", noOrg.getPkValue());
        view.invokeOperation("calculating");
        // A missing creating org is refused, and the scheme lock is left free.
        assertEquals("创建组织不能为空。", view.getMessages().get(0));
        assertNull(MutexHelper.getHolder("mds_siteschemedef", scheme.getPkValue(), "modify"));

        DynamicObject exec = TestData.save("mds_dpsplanexec", "number", "DE-1", "createorg", 1L, "dpssitescheme", scheme);
        view = TestData.bill("mds_dpsplanexec", exec.getPkValue());
        view.invokeOperation("calculating");
        ProgressBar bar = view.getControl("progressbarap");
        // A tick while the run is active keeps the lock; after enable is saved as "C", the next
        // tick frees it.
        bar.tick();
        assertEquals("1", MutexHelper.getHolder("mds_siteschemedef", scheme.getPkValue(), "modify"));
        exec.set("enable", "C");
        SaveServiceHelper.save(new DynamicObject[] {exec});
        bar.tick();
        assertNull(MutexHelper.getHolder("mds_siteschemedef", scheme.getPkValue(), "modify"));
    }

    @Test
    void progressAppendsTreeEntriesAndSuspendOnlyChecks() {
        DynamicObject exec = TestData.save("mds_dpsplanexec", "number", "DE-1", "dpssitescheme", scheme, "enable", "B", "processcount", 2);
        tree(exec, 0, "站点A");
        FormView view = TestData.bill("mds_dpsplanexec", exec.getPkValue());
        // With enable "B", processcount 2 and one tree entry, the form opens at 49.
        assertEquals(49, view.getModel().getValue("calculatepro"));
        view.itemClick("suspend", "suspend");
        // Suspend from the form yields no messages.
        assertEquals(List.of(), view.getMessages());

        tree(exec, 0, "站点B");
        exec.set("enable", "C");
        SaveServiceHelper.save(new DynamicObject[] {exec});
        ProgressBar bar = view.getControl("progressbarap");
        // After a second tree entry and enable "C", one tick reaches 100 and shows both tree
        // entries.
        bar.start();
        bar.tick();
        assertEquals(100, bar.getPercent());
        assertEquals(2, view.getModel().getEntryRowCount("treeentryentity"));

        ListView list = TestData.list("mds_dpsplanexec");
        list.getBillList().selectRows(exec.getPkValue());
        list.invokeOperation("suspend");
        // Suspend from the list clears the selection.
        assertTrue(list.getBillList().getSelectedRows().isEmpty());
    }
}
