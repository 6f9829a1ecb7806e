/*
 * Exercises the probability calculation definition form and its pop-up dialogs through TestData
 * form views. setUp registers mds_probabilityresult as an entity and saves an algorithm whose
 * destbill names it; once that algorithm is chosen, the filter grid is pointed at this entity.
 * Each dialog test opens a picker from a field on row 0 of an entry, fills it in and confirms with
 * btnok. It then checks both the stored value field (JSON or a key) and the display text beside
 * it, and reopens the picker to see the stored value loaded back. condition builds the serialized
 * filter used both as input and as the expected stored text, and ProbabilityCalcFormTest uses it
 * as well.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.mmc.mds.formplugin.TestData;

class ProbabilityCalDefTest {
    private DynamicObject algorithm;

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bos_entityobject", "id", "mds_probabilityresult", "number", "mds_probabilityresult");
        algorithm = TestData.save("mds_algorithmdef", "number", "ALG-1", "destbill", "mds_probabilityresult");
    }

    /**
     * Builds a filter condition with one row and serializes it, so equal arguments give the same
     * JSON string, which can be compared directly with what the form saved.
     */
    static String condition(String field, String cp, Object value) {
        FilterCondition condition = new FilterCondition();
        // The value is copied into an ArrayList rather than handing the immutable List.of result
        // to the filter row.
        condition.getFilterRow().add(new SimpleFilterRow(field, cp, new ArrayList<>(List.of(value))));
        return SerializationUtils.toJsonString(condition);
    }

    private static FilterGrid grid(FormView view) {
        return view.getControl("filtergridap");
    }

    /** A new definition with its algorithm and one sample and one history row. */
    private FormView newDefinition() {
        // A null key opens the bill form for a new record.
        FormView view = TestData.bill("mds_probabilitycaldef", null);
        view.getModel().setValue("algorithmdef", algorithm.getPkValue());
        // One row in each entry gives the dialog tests a row 0 to write into.
        view.getModel().createNewEntryRow("sampleentryentity");
        view.getModel().createNewEntryRow("historyentryentity");
        return view;
    }

    @Test
    void algorithmPointsTheGridAtItsTargetAndClosingKeepsNoHiddenChanges() {
        FormView view = TestData.bill("mds_probabilitycaldef", null);
        // The grid stays disabled until an algorithm gives it an entity to filter.
        assertFalse(view.isEnabled("filtergridap"));
        view.getModel().setValue("algorithmdef", algorithm.getPkValue());
        assertTrue(view.isEnabled("filtergridap"));
        assertEquals("mds_probabilityresult", grid(view).getEntityNumber());
        grid(view).SetValue(SerializationUtils.fromJsonString(condition("probability", ">=", 50), FilterCondition.class));
        view.getModel().createNewEntryRow("sampleentryentity");
        view.getModel().setValue("spselectdimension", "机型", 0);
        view.getModel().setValue("spselectdimensionval", "actype", 0);
        // Saving stores the grid condition so that reopening the bill can rebuild it.
        view.invokeOperation("save");

        FormView again = TestData.bill("mds_probabilitycaldef", view.getModel().getDataEntity().getPkValue());
        // The reopened grid is rebuilt from the saved condition, here with the >= compare type.
        assertEquals(">=", grid(again).getFilterGridState().getFilterCondition().getFilterRow().get(0).getCompareType());
        // Clearing the shown dimension also clears its key field on the same row.
        again.getModel().setValue("spselectdimension", "", 0);
        assertEquals("", again.getModel().getValue("spselectdimensionval", 0));
        again.invokeOperation("save");
        // Only the stored value fields spsortval and samplehistoryfilterval change after the last
        // save; closing must still complete, which isClosed checks.
        again.getModel().setValue("spsortval", "[[\"checkdate\",\"desc\"]]", 0);
        again.getModel().setValue("samplehistoryfilterval", "[]");
        again.close();
        assertTrue(again.isClosed());
    }

    @Test
    void sampleFilterIsPickedInTheConditionDialog() {
        FormView view = newDefinition();
        // Clicking the field opens the condition dialog, whose grid filters mds_sample.
        view.click("spselectfilter");
        FormView dialog = view.getLastShownForm();
        assertEquals("mds_sample", grid(dialog).getEntityNumber());
        grid(dialog).SetValue(SerializationUtils.fromJsonString(condition("flighthours", ">=", 1000), FilterCondition.class));
        dialog.click("btnok");
        // btnok writes the condition into row 0 as readable text made of the field label, the
        // operator and the value.
        assertEquals("飞行小时 >= 1000", view.getModel().getValue("spselectfilter", 0));

        view.click("spselectfilter");
        dialog = view.getLastShownForm();
        // Reopening the dialog loads the saved condition back into its grid.
        assertEquals("flighthours", grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
    }

    @Test
    void historyDimensionsComeBackFromTheDimensionDialog() {
        FormView view = newDefinition();
        view.click("hpselectdimension");
        FormView dialog = view.getLastShownForm();
        // The entityId custom parameter tells the dialog which entity to list dimensions from.
        assertEquals("mds_samplerecord", dialog.getFormShowParameter().getCustomParam("entityId"));
        // The returned map pairs a field key with its label; the key goes to the value field and
        // the label to the shown field.
        dialog.returnDataToParent(new java.util.LinkedHashMap<>(Map.of("material", "物料")));
        dialog.close();
        assertEquals("material", view.getModel().getValue("hpselectdimensionval", 0));
        assertEquals("物料", view.getModel().getValue("hpselectdimension", 0));
    }

    @Test
    void sortFieldsAreTimesAndNumbersAndNotRepeated() {
        FormView view = newDefinition();
        view.click("spsort");
        FormView dialog = view.getLastShownForm();
        List<String> offered = new ArrayList<>();
        ((kd.bos.form.field.ComboEdit) dialog.getControl("field")).getComboItems().forEach(i -> offered.add(i.getValue()));
        // Only the checkdate time field and the flighthours number field are offered, in that
        // order.
        assertEquals(List.of("checkdate", "flighthours"), offered);
        for (String[] row : new String[][] {{"checkdate", "desc"}, {"checkdate", "asc"}}) {
            int r = dialog.getModel().createNewEntryRow("entryentity");
            dialog.getModel().setValue("field", row[0], r);
            dialog.getModel().setValue("sortorder", row[1], r);
        }
        dialog.click("btnok");
        // Two rows with the same field are rejected with a duplicate message that names the
        // field's label, and the dialog stays open.
        assertEquals(List.of("字段：[检修日期]存在重复。"), dialog.getMessages());
        assertFalse(dialog.isClosed());

        dialog.getModel().setValue("field", "flighthours", 1);
        dialog.click("btnok");
        // Rows are stored as an ordered JSON array of [field, order] pairs and shown as labels
        // with their order words, joined by the full-width semicolon.
        assertEquals("[[\"checkdate\",\"desc\"],[\"flighthours\",\"asc\"]]", view.getModel().getValue("spsortval", 0));
        assertEquals("检修日期 降序；飞行小时 升序", view.getModel().getValue("spsort", 0));
    }

    @Test
    void sampleAndHistoryFieldsArePairedWithoutRepeats() {
        FormView view = newDefinition();
        view.click("samplehistoryfilter");
        FormView dialog = view.getLastShownForm();
        for (String[] row : new String[][] {{"number", "projectno"}, {"number", "usedate"}}) {
            int r = dialog.getModel().createNewEntryRow("entryentity");
            dialog.getModel().setValue("samplefiled", row[0], r);
            dialog.getModel().setValue("historyfield", row[1], r);
        }
        dialog.click("btnok");
        // Two rows with the same sample field are rejected, and the message names that field by
        // its label.
        assertEquals(List.of("样本数据表字段：[项目号]存在重复。"), dialog.getMessages());

        dialog.getModel().deleteEntryRow("entryentity", 1);
        dialog.click("btnok");
        // Once the duplicate row is deleted, the remaining pair is stored as JSON and shown as
        // sample label -> history label.
        assertEquals("[[\"number\",\"projectno\"]]", view.getModel().getValue("samplehistoryfilterval"));
        assertEquals("项目号->项目号", view.getModel().getValue("samplehistoryfilter"));

        view.click("samplehistoryfilter");
        // Reopening the dialog restores the stored pair into its rows.
        assertEquals("projectno", view.getLastShownForm().getModel().getValue("historyfield", 0));
    }

    @Test
    void savingKeepsTheResultConditionOnlyWhenTheGridHasOne() {
        FormView view = newDefinition();
        view.invokeOperation("save");
        // With no grid condition, saving creates no result row.
        assertEquals(0, view.getModel().getEntryRowCount("resultentryentity"));
        grid(view).SetValue(SerializationUtils.fromJsonString(condition("probability", ">=", 50), FilterCondition.class));
        view.invokeOperation("submit");
        DynamicObject saved = EntityStore.load("mds_probabilitycaldef", view.getModel().getDataEntity().getPkValue());
        DynamicObject row = saved.getDynamicObjectCollection("resultentryentity").get(0);
        // Submit copies the grid condition into a result row, both as readable text and as the
        // same JSON that condition builds.
        assertEquals("占比率(%) >= 50", row.getString("rpselectfilter"));
        assertEquals(condition("probability", ">=", 50), row.getString("rpselectfilterval"));
    }

    @Test
    void logFormShowsTheResultConditionItWasRunWith() {
        DynamicObject log = TestData.save("mds_probabilitylog", "number", "L1", "algorithmdef", algorithm);
        // The log's result row holds the condition the run used, and the log form rebuilds its
        // grid from that row.
        log.getDynamicObjectCollection("resultentryentity").addNew().set("rpselectfilterval", condition("usecount", ">", 1));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {log});
        FormView view = TestData.bill("mds_probabilitylog", log.getPkValue());
        // The log form points its grid at the algorithm's destbill.
        assertEquals("mds_probabilityresult", grid(view).getEntityNumber());
        assertEquals("usecount", grid(view).getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
    }
}
