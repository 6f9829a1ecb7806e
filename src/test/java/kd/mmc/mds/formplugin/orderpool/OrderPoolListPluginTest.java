/*
 * Tests the order pool list plugin by opening the mds_orderpooldata list on three pool rows and
 * invoking its operations. Results are checked through list messages, the last shown form,
 * downloaded workbooks, and rows reloaded from the store. setUp resets TestData and rebuilds rows
 * a, b and c with different delivery dates, quantities and statuses, so every test starts from the
 * same baseline. OrderPoolTestData supplies pool rows and day offsets. When a test calls
 * setting(), it also supplies sales orders and a data source setting.
 */
package kd.mmc.mds.formplugin.orderpool;

import static kd.mmc.mds.formplugin.orderpool.OrderPoolTestData.day;
import static kd.mmc.mds.formplugin.orderpool.OrderPoolTestData.pool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.formplugin.TestData;

class OrderPoolListPluginTest {
    /**
     * a is SO-1 with material M1, delivery day(10), unscheduled quantity 5 and invalidstatus "A".
     * b is SO-2 with M1, day(20), quantity 2 and billstatus "C". c is SO-3 with only day(15).
     */
    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;
    /**
     * Opened after the three rows are saved, so its first load already holds them.
     */
    private ListView list;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject m1 = TestData.save("bd_material", "number", "M1");
        a = pool("SO-1", "material", m1, "deliverydate", day(10), "unscheduledproqty", 5, "invalidstatus", "A");
        b = pool("SO-2", "material", m1, "deliverydate", day(20), "unscheduledproqty", 2, "billstatus", "C");
        c = pool("SO-3", "deliverydate", day(15));
        list = TestData.list("mds_orderpooldata");
    }

    private static List<Object> ids(ListView view) {
        // Primary keys of the list's current data in display order.
        return view.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static DynamicObject stored(DynamicObject row) {
        // Reloads the row so assertions see persisted values rather than the in-memory a, b and c.
        return EntityStore.load("mds_orderpooldata", row.getPkValue());
    }

    private static Sheet workbook(String url) throws Exception {
        // Downloads are file URIs; only the first sheet of the XLSX is read.
        try (InputStream in = Files.newInputStream(Path.of(URI.create(url)))) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    @Test
    void listShowsTheNewestFirstAndRefreshes() {
        // The order is c, b, a, the reverse of save order, and not delivery-date order, which
        // would put c between a and b.
        assertEquals(List.of(c.getPkValue(), b.getPkValue(), a.getPkValue()), ids(list));
        DynamicObject d = pool("SO-4");
        // A row saved after the list loaded does not appear until the list is refreshed.
        assertEquals(3, ids(list).size());
        list.invokeOperation("refresh");
        assertEquals(d.getPkValue(), ids(list).get(0));
    }

    @Test
    void manualPickCopiesTheChosenOrders() {
        list.invokeOperation("getordermanual");
        // Without a data source setting, the manual pick stops with a message.
        assertEquals(List.of("未设置数据源，请先在[获取设置]中设置。"), list.getMessages());

        OrderPoolTestData data = new OrderPoolTestData();
        data.setting();
        // With one permission of user 1 revoked on org2 for sales orders, the F7 is expected to
        // list only so1.
        PermissionServiceHelper.revoke(1L, (Long) data.org2.getPkValue(), "sm_salorder", "47150e89000000ac");
        list.invokeOperation("getordermanual");
        ListView f7 = TestData.shownList(list);
        assertEquals("mds_saleorderlistf7", f7.getFormId());
        assertEquals(List.of(data.so1.getPkValue()), ids(f7));
        f7.getBillList().selectRows(data.so1.getPkValue());
        f7.returnSelection();
        // Baseline three rows plus two copied from so1: one sales order yields two pool rows, both
        // with srcbillid so1.
        assertEquals(5, ids(list).size());
        assertEquals(2, QueryServiceHelper.query("mds_orderpooldata", "id",
                new QFilter[] {new QFilter("srcbillid", "=", data.so1.getPkValue())}).size());
    }

    @Test
    void manualPickShowsWhatFailed() {
        OrderPoolTestData data = new OrderPoolTestData();
        data.setting();
        DynamicObject transfer = data.dataconf.getDynamicObject("billfieldtransfer");
        DynamicObject qty = transfer.getDynamicObjectCollection("entryentity").get(3);
        // Pointing the fourth transfer entry at billno instead of billentry.qty makes copying so1
        // fail, and the failure shows as one list message.
        qty.set("srcfield", "billno");
        SaveServiceHelper.save(new DynamicObject[] {transfer});
        list.invokeOperation("getordermanual");
        ListView f7 = TestData.shownList(list);
        f7.getBillList().selectRows(data.so1.getPkValue());
        f7.returnSelection();
        assertEquals(1, list.getMessages().size());

        qty.set("srcfield", "billentry.qty");
        SaveServiceHelper.save(new DynamicObject[] {transfer});
        list.invokeOperation("getordermanual");
        f7 = TestData.shownList(list);
        f7.getBillList().selectRows(data.so1.getPkValue(), data.so2.getPkValue());
        // so2 is deleted after being selected but before the selection returns, so one of the two
        // picks fails.
        EntityStore.delete("sm_salorder", data.so2.getPkValue());
        f7.returnSelection();
        assertEquals(5, ids(list).size());
        FormShowParameter result = list.getLastShownForm().getFormShowParameter();
        // The result form gets a title counting 2 bills with 1 succeeded and 1 failed, plus an
        // error list naming the missing so2.
        assertEquals("共2张单据，成功1张，失败1张", result.getCustomParam("title"));
        assertEquals(List.of("源单" + data.so2.getPkValue() + "不存在。"), result.getCustomParam("errorMsg"));
    }

    @Test
    void invalidateAndRecover() {
        list.getBillList().selectRows(a.getPkValue(), b.getPkValue());
        list.invokeOperation("datainvalid");
        FormView reason = list.getLastShownForm();
        assertEquals("mds_invalidreason", reason.getFormId());
        reason.getModel().setValue("invalidreason", new LocaleString("客户撤单"));
        // Confirming the reason closes the dialog and writes status "B" and the reason to a and b
        // only; c keeps an empty reason.
        reason.click("btnok");
        assertTrue(reason.isClosed());
        assertEquals("B", stored(a).getString("invalidstatus"));
        assertEquals("客户撤单", stored(b).getString("invalidreason"));
        assertEquals("", stored(c).getString("invalidreason"));

        // Recovery works on the same selection and clears both the status and the reason.
        list.invokeOperation("recovery");
        assertEquals(List.of("恢复成功。"), list.getMessages());
        assertEquals("", stored(a).getString("invalidstatus"));
        assertEquals("", stored(b).getString("invalidreason"));
    }

    @Test
    void specialPlanIsSetAndCancelled() {
        list.getBillList().selectRows(a.getPkValue(), c.getPkValue());
        list.invokeOperation("setspecialplan");
        assertTrue(stored(a).getBoolean("isspecialplan"));
        assertFalse(stored(b).getBoolean("isspecialplan"));
        list.getBillList().selectRows(a.getPkValue());
        // Cancelling on a alone leaves c's special plan set.
        list.invokeOperation("canelspecialplan");
        assertFalse(stored(a).getBoolean("isspecialplan"));
        assertTrue(stored(c).getBoolean("isspecialplan"));
        assertEquals(List.of("指定专项计划成功。", "取消专项计划成功。"), list.getMessages());
    }

    @Test
    void configurationDetailOfOneRow() {
        DynamicObject conf = TestData.save("bd_configuredcode", "number", "CFG-1");
        a.set("configuredcode", conf.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {a});
        list.getBillList().selectRows(a.getPkValue(), b.getPkValue());
        // With two rows selected the operation refuses. b alone has no configured code, so it
        // reports no configuration info.
        list.invokeOperation("confdetail");
        list.getBillList().selectRows(b.getPkValue());
        list.invokeOperation("confdetail");
        assertEquals(List.of("只能选择一条数据。", "无配置信息。"), list.getMessages());
        list.getBillList().selectRows(a.getPkValue());
        list.invokeOperation("confdetail");
        FormShowParameter shown = list.getLastShownForm().getFormShowParameter();
        assertEquals("mps_schsortviewconfig", shown.getFormId());
        // The cast makes String.valueOf take its Object overload; a generic return could otherwise
        // bind to the char[] overload. The parameter prints as a one-element list of the code's
        // pk.
        assertEquals("[" + conf.getPkValue() + "]", String.valueOf((Object) shown.getCustomParam("configurecodeIDSet")));
    }

    @Test
    void exportAndImportTemplateAreDownloaded() throws Exception {
        list.getBillList().selectRows(a.getPkValue(), b.getPkValue());
        list.invokeOperation("dataexport");
        String url = list.getDownloads().get(0);
        assertEquals("订单池.xlsx", Path.of(URI.create(url)).getFileName().toString());
        Sheet sheet = workbook(url);
        // Row 2 holds field keys and row 3 holds captions, so data starts at row 4. A last row of
        // 5 means the two selected rows were exported.
        assertEquals("salbillno", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("物料", sheet.getRow(3).getCell(2).getStringCellValue());
        assertEquals(5, sheet.getLastRowNum());
        List<String> orders = new ArrayList<>();
        for (int r = 4; r <= 5; r++) {
            orders.add(sheet.getRow(r).getCell(1).getStringCellValue());
        }
        // Export order is not fixed, so the bill numbers are sorted before comparing.
        orders.sort(null);
        assertEquals(List.of("SO-1", "SO-2"), orders);
        Row second = sheet.getRow(4).getCell(1).getStringCellValue().equals("SO-2") ? sheet.getRow(4) : sheet.getRow(5);
        assertEquals("M1", second.getCell(2).getStringCellValue());
        // Column 8 is b's quantity 2, column 11 is its delivery date as text with a zero time, and
        // column 15 is the caption for billstatus "C".
        assertEquals(2.0, second.getCell(8).getNumericCellValue());
        assertEquals("2024-06-20 00:00:00", second.getCell(11).getStringCellValue());
        assertEquals("已审核", second.getCell(15).getStringCellValue());

        list.getBillList().clearSelection();
        list.invokeOperation("dataexport");
        // With no selection every row is exported: header rows 0 to 3 plus three data rows end at
        // row 6.
        assertEquals(6, workbook(list.getDownloads().get(1)).getLastRowNum());
        list.invokeOperation("dataimporttpl");
        String template = list.getDownloads().get(2);
        assertEquals("订单池引入模板.xlsx", Path.of(URI.create(template)).getFileName().toString());
        Sheet keys = workbook(template);
        // The template has only its header rows, with field keys in row 2.
        assertEquals(3, keys.getLastRowNum());
        assertEquals("baseunit.name", keys.getRow(2).getCell(5).getStringCellValue());
        assertEquals("setdesignation", keys.getRow(2).getCell(9).getStringCellValue());
    }

    @Test
    void deliveryDatesAreSetPerRow() {
        list.getBillList().selectRows(a.getPkValue(), b.getPkValue());
        list.invokeOperation("setprodeliverydate");
        FormView dialog = list.getLastShownForm();
        dialog.getModel().setValue("expectedprodeliverydate", day(15));
        dialog.click("btnok");
        // b's demand date is day(20), so day(15) is rejected for it. a, due on day(10), still gets
        // day(15).
        assertEquals(List.of("编号为SO-2期望生产交期不能小于需求日期。"), list.getMessages());
        assertEquals(day(15), stored(a).getDate("expectedprodeliverydate"));
        assertNull(stored(b).getDate("expectedprodeliverydate"));

        list.invokeOperation("setprodeliverydate");
        dialog = list.getLastShownForm();
        dialog.getModel().setValue("expectedprodeliverydate", day(25));
        // day(25) is after both demand dates, so no new message appears and b is set too.
        dialog.click("btnok");
        assertEquals(1, list.getMessages().size());
        assertEquals(day(25), stored(b).getDate("expectedprodeliverydate"));

        list.invokeOperation("setunscheduleddate");
        dialog = list.getLastShownForm();
        assertEquals("mds_setunscheduledprodate", dialog.getFormId());
        EntityStore.delete("mds_orderpooldata", c.getPkValue());
        // c is deleted while the dialog is open. Closing the dialog reloads the list, which then
        // shows two rows.
        dialog.close();
        assertEquals(2, ids(list).size());
    }

    @Test
    void resourceCheckKeepsTheSelectionAndUnauditClearsIt() {
        for (DynamicObject row : new DynamicObject[] {a, b}) {
            row.set("resourcesstatus", "B");
            row.set("checkstatus", "B");
            row.set("resourcesexception", "缺料");
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        TestData.save("mds_orderpoolres", "orderpoolid", a.getPkValue());
        TestData.save("mds_orderpoolres", "orderpoolid", c.getPkValue());
        list.getBillList().selectRows(a.getPkValue(), c.getPkValue());
        list.invokeOperation("resourcecheck");
        // The check reports completion and leaves the two rows selected.
        assertEquals(List.of("检查完成。"), list.getMessages());
        assertEquals(2, list.getBillList().getSelectedRows().size());

        list.invokeOperation("unaudit");
        // Unaudit on the a and c selection clears a's resource status and exception, leaves b's
        // check status alone, and removes every mds_orderpoolres record.
        assertEquals("", stored(a).getString("resourcesstatus"));
        assertEquals("", stored(a).getString("resourcesexception"));
        assertEquals("B", stored(b).getString("checkstatus"));
        assertEquals(0, QueryServiceHelper.query("mds_orderpoolres", "id", null).size());
    }

    @Test
    void approveAccessAndTakeItBack() {
        // Saves user 1 with a name so the approval can store who approved.
        TestData.save("bos_user", "id", 1L, "name", "张三");
        list.getBillList().selectRows(a.getPkValue());
        list.invokeOperation("approveaccess");
        assertTrue(stored(a).getBoolean("approveaccess"));
        assertEquals("张三", stored(a).getString("approveaccessmans.name"));
        assertTrue(stored(a).getDate("approveaccesstime") != null);
        list.invokeOperation("unapproveaccess");
        // Taking approval back clears the flag, the approver and the time.
        assertFalse(stored(a).getBoolean("approveaccess"));
        assertNull(stored(a).getDynamicObject("approveaccessmans"));
        assertNull(stored(a).getDate("approveaccesstime"));
        assertEquals(List.of("准入成功。", "取消准入成功。"), list.getMessages());
    }

    @Test
    void detailListsShowTheRowsRecords() {
        DynamicObject resA = TestData.save("mds_orderpoolres", "orderpoolid", a.getPkValue());
        DynamicObject resB = TestData.save("mds_orderpoolres", "orderpoolid", b.getPkValue());
        TestData.save("mds_orderpoolres", "orderpoolid", c.getPkValue());
        DynamicObject back = TestData.save("mds_returnrecord", "orderpoolid", a.getPkValue(), "reason", "缺料");
        TestData.save("mds_returnrecord", "orderpoolid", b.getPkValue());
        list.getBillList().selectRows(a.getPkValue(), b.getPkValue());
        list.invokeOperation("exceptiondetail");
        // exceptiondetail lists only a's record even though b is selected. exceptionview lists the
        // records of both selected rows, and c's record never shows.
        assertEquals(List.of(resA.getPkValue()), ids(TestData.shownList(list)));
        list.invokeOperation("exceptionview");
        assertEquals(List.of(resA.getPkValue(), resB.getPkValue()), ids(TestData.shownList(list)));
        list.invokeOperation("returnrecord");
        ListView records = TestData.shownList(list);
        assertEquals("mds_returnrecord", records.getBillFormId());
        // The return record list also shows only a's record, not b's.
        assertEquals(List.of(back.getPkValue()), ids(records));
    }

    @Test
    void returnReasonReachesTheReturnOperation() {
        List<String> reasons = new ArrayList<>();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_orderpooldata");
        OrderPoolListPlugin plugin = new OrderPoolListPlugin();
        // The second plugin records the reason variable of every "return" operation, so the test
        // can see what OrderPoolListPlugin passes on.
        ListView view = (ListView) FormView.open(parameter, plugin, new AbstractListPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                FormOperate operate = (FormOperate) args.getSource();
                if ("return".equals(operate.getOperateKey())) {
                    reasons.add(operate.getOption().getVariableValue("reason"));
                }
            }
        });
        view.getBillList().selectRows(a.getPkValue());
        FormShowParameter form = new FormShowParameter();
        form.setFormId("mds_returnreason");
        // The close callback names the plugin with action "reason", so closing the dialog reaches
        // the plugin's close handling.
        form.setCloseCallBack(new CloseCallBack(plugin, "reason"));
        view.showForm(form);
        FormView dialog = view.getLastShownForm();
        dialog.click("btnok");
        // Confirming an empty reason only shows a message and leaves the dialog open.
        assertEquals(List.of("请填写回退原因。"), dialog.getMessages());
        assertFalse(dialog.isClosed());
        dialog.getModel().setValue("reason", "交期变更");
        dialog.click("btnok");
        assertEquals("交期变更", view.getPageCache().get("nowreason"));
        // The reason ends up both in the page cache under nowreason and as the return operation's
        // variable.
        assertEquals(List.of("交期变更"), reasons);
    }
}
