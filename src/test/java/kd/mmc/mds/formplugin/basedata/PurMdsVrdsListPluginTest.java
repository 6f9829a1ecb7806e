/*
 * Tests the mds_vrds version list. The dataentry operation opens a plan-data bill whose form
 * depends on the version's group number. It refuses with a message when several rows, no row, a
 * disabled, status-A or mutex-locked version is selected. The list also hides its tree buttons and
 * sorts by createtime descending. setUp saves groups "0" and "1". The dataentry tests use
 * MutexHelper.getHolder to check that no dataentry lock is left on the version afterwards, even
 * when the operation throws.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.list.ListView;
import kd.mmc.mds.formplugin.TestData;

class PurMdsVrdsListPluginTest {
    private DynamicObject forecastGroup;
    private DynamicObject mdsGroup;

    @BeforeEach
    void setUp() {
        TestData.reset();
        forecastGroup = TestData.save("mds_vrdsgroup", "number", "0");
        mdsGroup = TestData.save("mds_vrdsgroup", "number", "1");
    }

    /**
     * Saves an mds_vrds version with the given number, group, status and enable flag; a null group
     * is allowed and used for the failure case.
     */
    private static DynamicObject version(String number, DynamicObject group, String status, String enable) {
        return TestData.save("mds_vrds", "number", number, "group", group, "status", status, "enable", enable);
    }

    /** Selects the versions and runs data entry; returns the parameter of the bill opened, or null. */
    private static BillShowParameter dataEntry(ListView list, Object... pks) {
        // Counting shown forms before and after the operation makes a refused run, which opens
        // nothing, return null even when earlier calls have already opened forms.
        int shown = list.getShownForms().size();
        list.getBillList().selectRows(pks);
        list.invokeOperation("dataentry");
        return list.getShownForms().size() == shown ? null : (BillShowParameter) list.getLastShownForm().getFormShowParameter();
    }

    @Test
    void dataEntryOpensThePlanDataBillOfTheVersionOrANewOne() {
        // Group "0" leads to mds_forecastplandata, group "1" to mds_mdsplandatamulti and group "2"
        // to mds_dpsplandata.
        DynamicObject forecast = version("F1", forecastGroup, "C", "1");
        DynamicObject mds = version("M1", mdsGroup, "C", "1");
        DynamicObject dps = version("D1", TestData.save("mds_vrdsgroup", "number", "2"), "C", "1");
        DynamicObject entered = TestData.save("mds_forecastplandata", "fcvrnnum", forecast);
        TestData.save("mds_mdsplandatamulti", "fcvrnnum", mds, "creator", TestData.save("bos_user", "name", "李四"));
        ListView list = TestData.list("mds_vrds");

        // F1 already has an mds_forecastplandata row, so that bill opens by its pk in EDIT status
        // on a new main tab, and no dataentry lock remains afterwards.
        BillShowParameter bill = dataEntry(list, forecast.getPkValue());
        assertEquals("mds_forecastplandata", bill.getFormId());
        assertEquals(entered.getPkValue(), bill.getPkId());
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        assertNull(MutexHelper.getHolder("mds_vrds", forecast.getPkValue().toString(), "dataentry"));

        // Even though an mds_mdsplandatamulti row references M1, its bill opens with no pk. It
        // gets the version through the fcvrnnum custom parameter and its own caption.
        bill = dataEntry(list, mds.getPkValue());
        assertEquals("mds_mdsplandatamulti", bill.getFormId());
        assertNull(bill.getPkId());
        assertEquals(mds.getPkValue(), bill.getCustomParam("fcvrnnum"));
        assertEquals("需求计划处理", bill.getCaption());

        bill = dataEntry(list, dps.getPkValue());
        assertEquals("mds_dpsplandata", bill.getFormId());
        assertEquals(dps.getPkValue(), bill.getCustomParam("fcvrnnum"));
    }

    @Test
    void dataEntryRefusesSeveralDisabledDraftOrLockedVersions() {
        DynamicObject v1 = version("F1", forecastGroup, "C", "1");
        DynamicObject v2 = version("F2", forecastGroup, "C", "1");
        DynamicObject disabled = version("F3", forecastGroup, "C", "0");
        DynamicObject draft = version("F4", forecastGroup, "A", "1");
        ListView list = TestData.list("mds_vrds");

        // Messages pile up on the list in this order: two rows, empty selection, disabled F3,
        // status-A F4. No lock is left for the refused disabled version.
        assertNull(dataEntry(list, v1.getPkValue(), v2.getPkValue()));
        assertNull(dataEntry(list));
        assertNull(dataEntry(list, disabled.getPkValue()));
        assertNull(dataEntry(list, draft.getPkValue()));
        assertEquals(List.of("不能同时进行多条数据录入。", "获取选中的行失败。", "F3：数据已经禁用，不能进行数据录入。", "F4：暂存数据不能进行数据录入。"),
                list.getMessages());
        assertNull(MutexHelper.getHolder("mds_vrds", disabled.getPkValue().toString(), "dataentry"));

        // Under context "2" the dataentry mutex on v1 is taken. Back under context "1", the run is
        // refused with the fifth message naming user 2, and the lock is then released.
        RequestContext.set(new RequestContext("2", 1L));
        MutexHelper.require("mds_vrds", v1.getPkValue().toString(), "dataentry", true, new StringBuilder());
        RequestContext.set(new RequestContext("1", 1L));
        assertNull(dataEntry(list, v1.getPkValue()));
        assertEquals("数据已被用户2锁定，请稍后再试。", list.getMessages().get(4));
        MutexHelper.release("mds_vrds", v1.getPkValue().toString(), "dataentry");

        // A version with no group makes dataentry throw, and the lock taken for it is still
        // released.
        DynamicObject noGroup = version("F5", null, "C", "1");
        assertThrows(RuntimeException.class, () -> dataEntry(list, noGroup.getPkValue()));
        assertNull(MutexHelper.getHolder("mds_vrds", noGroup.getPkValue().toString(), "dataentry"));
    }

    @Test
    void listHidesTheTreeButtonsAndShowsNewestFirst() {
        // The versions are saved out of createtime order so the list's descending sort is visible.
        TestData.save("mds_vrds", "number", "V1", "createtime", new Date(1000));
        TestData.save("mds_vrds", "number", "V3", "createtime", new Date(3000));
        TestData.save("mds_vrds", "number", "V2", "createtime", new Date(2000));
        ListView list = TestData.list("mds_vrds");
        assertFalse(list.isVisible("flexpanel_treebtn"));
        assertEquals(List.of("V3", "V2", "V1"),
                list.getBillList().getData().stream().map(v -> v.getString("number")).collect(Collectors.toList()));
    }
}
