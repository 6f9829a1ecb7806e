/*
 * Runs the probability calculation workbench form step by step. Choosing a definition and a log
 * filters the lists, fetchsample creates a log and lists the filtered samples, and fetchrecord
 * pulls the history records of the selected samples. analysis turns those records into usage
 * shares per dimension, and export writes the results to an Excel download. Each step needs the
 * one before it, so calling one out of order gives a message rather than a result; fetchsample,
 * fetchrecord and analysis also move the tab control to their own page. setUp seeds four samples
 * across two actypes and two customers, five sample records, and a definition that pairs sample
 * number with record project number, sorts samples by checkdate descending, groups by actype and
 * material and keeps results with probability >= 60.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.formplugin.TestData;

class ProbabilityCalcFormTest {
    private DynamicObject def;
    private DynamicObject a320;
    private DynamicObject east;
    private DynamicObject tyre;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The org with id 1 is expected to be the current org when the form opens.
        TestData.save("bos_org", "id", 1L, "name", "总部");
        TestData.save("bos_entityobject", "id", "mds_probabilityresult");
        DynamicObject algorithm = TestData.save("mds_algorithmdef", "destbill", "mds_probabilityresult");
        a320 = TestData.save("mds_actype", "name", "A320");
        DynamicObject b737 = TestData.save("mds_actype", "name", "B737");
        east = TestData.save("bd_customer", "name", "东航");
        DynamicObject south = TestData.save("bd_customer", "name", "南航");
        tyre = TestData.save("bd_material", "number", "M1", "name", "轮胎");
        DynamicObject brake = TestData.save("bd_material", "number", "M2", "name", "刹车片");
        // Sample checkdates are 0, 1000, 2000 and 3000 ms in array order, so a descending sort
        // puts P3 before P2 before P1; P4 is the only sample of the south customer.
        Object[][] samples = {{"P1", a320, east}, {"P2", a320, east}, {"P3", b737, east}, {"P4", a320, south}};
        for (int i = 0; i < samples.length; i++) {
            TestData.save("mds_sample", "number", samples[i][0], "actype", samples[i][1], "customer", samples[i][2], "checkdate", new Date(i * 1000L));
        }
        // Project numbers tie records to samples through the definition's number->projectno
        // pairing: P2 used both materials, P1 and P3 only tyre, and P4 only brake.
        Object[][] records = {{"P1", tyre}, {"P2", tyre}, {"P2", brake}, {"P3", tyre}, {"P4", brake}};
        for (Object[] r : records) {
            TestData.save("mds_samplerecord", "projectno", r[0], "material", r[1], "qty", BigDecimal.ONE);
        }
        def = TestData.save("mds_probabilitycaldef", "number", "DEF-1", "algorithmdef", algorithm,
                "samplehistoryfilterval", "[[\"number\",\"projectno\"]]");
        def.getDynamicObjectCollection("sampleentryentity").addNew().set("spselectdimensionval", "actype");
        def.getDynamicObjectCollection("sampleentryentity").get(0).set("spsortval", "[[\"checkdate\",\"desc\"]]");
        def.getDynamicObjectCollection("historyentryentity").addNew().set("hpselectdimensionval", "material");
        def.getDynamicObjectCollection("resultentryentity").addNew()
                .set("rpselectfilterval", ProbabilityCalDefTest.condition("probability", ">=", 60));
        SaveServiceHelper.save(new DynamicObject[] {def});
    }

    private static BillList list(FormView view, String key) {
        return view.getControl(key);
    }

    private static List<Object> shown(FormView view, String key, String field) {
        // Reference fields are shown by their name so assertions can compare readable values;
        // other fields are returned as they are.
        return list(view, key).getData().stream().map(r -> r.get(field) instanceof DynamicObject ? r.getDynamicObject(field).getString("name")
                : r.get(field)).collect(Collectors.toList());
    }

    private static List<Object> selected(FormView view, String key) {
        return list(view, key).getSelectedRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private static DynamicObject log(FormView view) {
        // The log is reloaded from the store through the selected filter value, so its status
        // reflects what the last operation saved.
        return EntityStore.load("mds_probabilitylog", ((DynamicObject) view.getModel().getValue("probabilitylog_filter")).getPkValue());
    }

    /** The workbench with the definition chosen and the east customer filtered, samples fetched. */
    private FormView fetched() {
        FormView view = TestData.form("mds_probabilitycalc");
        view.getModel().setValue("probabilitycaldef_filter", def.getPkValue());
        view.getModel().setValue("customer_filter", new Object[] {east.getPkValue()});
        view.invokeOperation("fetchsample");
        return view;
    }

    @Test
    void choosingDefinitionAndLogFiltersTheLists() {
        // L1 belongs to def and L2 to another definition, so the log picker below must offer only
        // L1.
        DynamicObject mine = TestData.save("mds_probabilitylog", "number", "L1", "probabilitycaldef", def, "calstatus", "B",
                "customer", new Object[] {east.getPkValue()});
        TestData.save("mds_probabilitylog", "number", "L2", "probabilitycaldef", TestData.save("mds_probabilitycaldef", "number", "DEF-2"));
        // S-L1 is a sample already tied to L1 with use 1, and it should come back selected.
        TestData.save("mds_sample", "number", "S-L1", "logid", mine, "use", "1");
        FormView view = TestData.form("mds_probabilitycalc");
        assertEquals("总部", ((DynamicObject) view.getModel().getValue("curorg")).getString("name"));
        view.getModel().setValue("probabilitycaldef_filter", def.getPkValue());
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("mds_probabilityresult", grid.getEntityNumber());
        assertEquals("probability", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        view.invokeOperation("refresh");
        // Refreshing with a definition but no log chosen shows no samples.
        assertEquals(List.of(), shown(view, "samplebilllistap", "number"));

        ((BasedataEdit) view.getControl("probabilitylog_filter")).click();
        ListView f7 = TestData.shownList(view);
        assertEquals(List.of("L1"), f7.getBillList().getData().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        f7.getBillList().selectRows(mine.getPkValue());
        // Returning L1 from the picker loads its samples and its customer filter onto the
        // workbench.
        f7.returnSelection();
        assertEquals(List.of("S-L1"), shown(view, "samplebilllistap", "number"));
        // Every shown sample is selected, matching its stored use flag.
        assertEquals(shown(view, "samplebilllistap", "id"), selected(view, "samplebilllistap"));
        // customer_filter is a multi-select base data field, so each entry holds its customer in
        // fbasedataid.
        DynamicObject customer = ((kd.bos.dataentity.entity.DynamicObjectCollection) view.getModel().getValue("customer_filter")).get(0);
        assertEquals("东航", customer.getDynamicObject("fbasedataid").getString("name"));
    }

    @Test
    void fetchSampleCreatesTheLogAndTakesTheFilteredSamplesInOrder() {
        FormView view = TestData.form("mds_probabilitycalc");
        view.invokeOperation("fetchsample");
        // Without a definition chosen, fetchsample cannot create a log and reports that instead.
        assertEquals(List.of("日志创建失败。"), view.getMessages());

        view = fetched();
        // The new log is at status B, which is the state fetchrecord requires.
        assertEquals("B", log(view).getString("calstatus"));
        // Filtering on the east customer drops P4, and the descending checkdate sort gives P3, P2,
        // P1; all three start selected.
        assertEquals(List.of("P3", "P2", "P1"), shown(view, "samplebilllistap", "number"));
        assertEquals(3, selected(view, "samplebilllistap").size());
        assertEquals("tabpageap", ((Tab) view.getControl("tabap")).getCurrentTab());
        // The four seeded samples still have no log, so the fetched rows are kept apart from them.
        assertEquals(4, EntityStore.loadAll("mds_sample").stream().filter(s -> s.getLong("logid.id") == 0).count());
    }

    @Test
    void fetchRecordTakesTheHistoryOfTheSelectedSamples() {
        // A log at status A has no fetched samples, so fetchrecord on it is refused.
        DynamicObject fresh = TestData.save("mds_probabilitylog", "number", "L0", "probabilitycaldef", def, "calstatus", "A");
        FormView view = TestData.form("mds_probabilitycalc");
        view.getModel().setValue("probabilitycaldef_filter", def.getPkValue());
        view.getModel().setValue("probabilitylog_filter", fresh.getPkValue());
        view.invokeOperation("fetchrecord");
        assertEquals(List.of("只有已获取样本的数据才能获取历史。"), view.getMessages());

        view = fetched();
        BillList samples = list(view, "samplebilllistap");
        // Every sample except P3 is selected, which leaves P1 and P2.
        samples.selectRows(samples.getData().stream().filter(s -> !"P3".equals(s.getString("number"))).map(DynamicObject::getPkValue).toArray());
        view.invokeOperation("fetchrecord");
        assertEquals("D", log(view).getString("calstatus"));
        // P1 gives tyre and P2 gives tyre and brake, three records in all, and the log moves to
        // status D.
        assertEquals(List.of("轮胎", "轮胎", "刹车片"), shown(view, "recordbilllistap", "material"));
        assertEquals("tabpageap1", ((Tab) view.getControl("tabap")).getCurrentTab());
        view.invokeOperation("refresh");
        // After a refresh the selection of two samples is restored, so it was saved with the log.
        assertEquals(2, selected(view, "samplebilllistap").size());
    }

    @Test
    void analysisGivesTheShareOfSamplesUsingEachMaterial() {
        FormView view = fetched();
        view.invokeOperation("analysis");
        // Running analysis right after fetching samples, before any history, is refused with a
        // message.
        assertEquals(List.of("只有已获取历史的数据才能分析结果。"), view.getMessages());

        BillList samples = list(view, "samplebilllistap");
        samples.selectRows(samples.getData().stream().filter(s -> !"P3".equals(s.getString("number"))).map(DynamicObject::getPkValue).toArray());
        view.invokeOperation("fetchrecord");
        view.invokeOperation("analysis");
        // With P1 and P2 (both of actype a320) selected, tyre is used by 2 of 2 samples = 100.00
        // and brake by 1 of 2 = 50.00; only tyre passes the >= 60 condition and is listed.
        assertEquals(List.of("轮胎"), shown(view, "resultbilllistap", "material"));
        DynamicObject tyreResult = list(view, "resultbilllistap").getData().get(0);
        assertEquals(List.of(2, 2, new BigDecimal("100.00"), a320.getPkValue()), List.of(tyreResult.getInt("samplecount"),
                tyreResult.getInt("usecount"), tyreResult.getBigDecimal("probability"), tyreResult.getLong("actype.id")));
        // The brake result is still stored at 50.00, because the condition filters only what the
        // list shows.
        assertEquals(new BigDecimal("50.00"), EntityStore.loadAll("mds_probabilityresult").stream()
                .filter(r -> r.getLong("material.id") != (Long) tyre.getPkValue()).findFirst().get().getBigDecimal("probability"));
        assertEquals("tabpageap2", ((Tab) view.getControl("tabap")).getCurrentTab());
    }

    @Test
    void exportDownloadsTheResultsAsExcel() throws Exception {
        FormView view = TestData.form("mds_probabilitycalc");
        view.invokeOperation("export");
        assertEquals(List.of("日志创建失败。"), view.getMessages());

        view = fetched();
        view.invokeOperation("fetchrecord");
        view.invokeOperation("analysis");
        view.invokeOperation("export");
        assertEquals(1, view.getDownloads().size());
        // The download key names an entry in the temp file cache, which is read back and opened as
        // an xlsx workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.getDownloads().get(0));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals("物料", sheet.getRow(0).getCell(1).getStringCellValue());
            // All three samples stay selected here, giving the results a320/tyre, a320/brake and
            // b737/tyre; with the header at row 0, the last row index is 3.
            assertEquals(3, sheet.getLastRowNum());
            assertTrue(sheet.getRow(1).getCell(4).getNumericCellValue() > 0);
        }
    }
}
