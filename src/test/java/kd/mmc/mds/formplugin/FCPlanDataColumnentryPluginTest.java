/*
 * Tests the plan data bill form in its forecast, MDS, DPS and input-user variants. Static helpers
 * build the data: version saves an enabled, audited version with cycle settings; material builds a
 * material under a two-level offering group chain; bill stores a plan bill whose date rows are
 * saved in reverse order. open, pick, calendar and f7 drive forms, look-ups and dialogs the way a
 * user would. The tests check the date columns laid out for each cycle type, the level and summary
 * fill, history columns, adding and deleting columns through the calendar dialog, and the checks
 * made on save, submit, modify and import. setUp resets the store and saves users 1 and 2, whom
 * the creator and edit-lock checks refer to.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.util.MDSCreatePlanTask;
import kd.mmc.mds.formplugin.basedata.task.ClearMdsPlanDataTask;

class FCPlanDataColumnentryPluginTest {
    /**
     * Fixed once when the class loads; every expected date in the tests is derived from it.
     */
    static final LocalDate TODAY = LocalDate.now();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bos_user", "id", 1L, "name", "张三");
        TestData.save("bos_user", "id", 2L, "name", "李四");
    }

    /**
     * Going by the tests, cytype "0" lays out daily columns, "1" weekly columns on dayofweek, and
     * "3" month ends. The number joins vertype, cytype and dayofweek, so a null dayofweek becomes
     * the text "null" (e.g. "V00null").
     */
    static DynamicObject version(String vertype, String cytype, String dayofweek, int periods) {
        return TestData.save("mds_vrds", "number", "V" + vertype + cytype + dayofweek, "vertype", vertype, "cytype", cytype,
                "dayofweek", dayofweek, "periods", periods, "status", "C", "enable", "1");
    }

    static Date day(LocalDate date) {
        return Date.valueOf(date);
    }

    /** A material under offering groups top > line. */
    static DynamicObject material(String number) {
        // Each call saves a new group chain, offering and unit, so materials from separate calls
        // share no base data.
        DynamicObject top = TestData.save("mds_offeringgroup", "name", "顶层");
        DynamicObject line = TestData.save("mds_offeringgroup", "name", "产品线", "parent", top);
        DynamicObject offering = TestData.save("mds_offering", "number", "OF" + number, "group", line);
        DynamicObject unit = TestData.save("bd_measureunits", "name", "个");
        return TestData.save("bd_material", "number", number, "baseunit", unit, "offeringcode", offering);
    }

    /** A stored plan bill with rows of (material, qty per date), its date columns given in a shuffled order. */
    static DynamicObject bill(DynamicObject version, List<LocalDate> dates, DynamicObject... materials) {
        // Built in memory and stored only by EntityStore.save below, after the rows have been
        // added.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
        bill.set("fcvrnnum", version);
        bill.set("billstatus", "A");
        // Adds the date rows from last to first, so they are stored reversed, while fieldkey qtyN
        // still pairs with dates.get(N-1). For example, dates [d1, d2] are stored as (qty2, d2)
        // then (qty1, d1). Tests that open the bill therefore check that the form sorts the
        // columns.
        for (int i = dates.size() - 1; i >= 0; i--) {
            DynamicObject date = bill.getDynamicObjectCollection("dateentity").addNew();
            date.set("fieldkey", "qty" + (i + 1));
            date.set("targetdate", day(dates.get(i)));
        }
        // n counts materials, so the k-th material gets qty1 = 10k. qty2 is always 5, so the first
        // row of a two-date bill sums to 15.
        int n = 0;
        for (DynamicObject m : materials) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("material", m);
            row.set("prodorg", 1L);
            row.set("qty1", ++n * 10);
            row.set("qty2", 5);
        }
        // Saves the org with id 1 that every row's prodorg of 1L refers to; this happens again on
        // every call.
        TestData.save("bos_org", "id", 1L, "number", "ORG1");
        EntityStore.save(bill);
        return bill;
    }

    /**
     * Opens a bill form directly by primary key in the given status, without going through a list.
     */
    static FormView open(String form, Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        p.setStatus(status);
        return FormView.open(p);
    }

    /**
     * Clicks the field's look-up, selects the pk in the F7 list it shows, and returns the
     * selection, so the form's field-change handling runs just as it does for a user.
     */
    static void pick(FormView view, String field, Object pk) {
        ((BasedataEdit) view.getControl(field)).click();
        ListView f7 = TestData.shownList(view);
        f7.getBillList().selectRows(pk);
        f7.returnSelection();
    }

    /** The captions of the visible date columns, in the grid's order. */
    @SuppressWarnings("unchecked")
    static List<String> dateColumns(FormView view) {
        // Takes the grid's columns in display order and keeps the visible fields whose key starts
        // with "qty". Each date column's caption is its ISO date, and that text is what is
        // returned.
        List<GridConfigurationRow> columns = (List<GridConfigurationRow>) view.getControlMetadata("entryentity").get("columns");
        return columns.stream().map(GridConfigurationRow::getFieldKey).filter(k -> k.startsWith("qty") && view.isVisible(k))
                .map(k -> ((QtyEdit) view.getControl(k)).getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    static List<String> texts(List<LocalDate> dates) {
        return dates.stream().map(LocalDate::toString).collect(Collectors.toList());
    }

    /**
     * The given weekday in each of count weeks, starting from offset from relative to the Monday
     * of TODAY's week. For example, (MONDAY, -5, 5) gives the Mondays of the five weeks before
     * this one.
     */
    static List<LocalDate> weeks(DayOfWeek day, int from, int count) {
        List<LocalDate> dates = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            dates.add(TODAY.with(DayOfWeek.MONDAY).plusWeeks(i).with(day));
        }
        return dates;
    }

    @Test
    void pickingAVersionLaysOutItsCycleDatesOrLoadsItsBill() {
        FormView view = TestData.bill("mds_forecastplandata", null);
        // Weekly on Wednesday with 4 periods gives this week's Wednesday and the next three,
        // whatever weekday TODAY is.
        pick(view, "fcvrnnum", version("0", "1", "Wed", 4).getPkValue());
        assertEquals(texts(weeks(DayOfWeek.WEDNESDAY, 0, 4)), dateColumns(view));
        // The date rows flagged as delivery columns must be the Mondays of the five previous
        // weeks, and the receive1 field stays hidden.
        List<Object> receive = view.getModel().getEntryEntity("dateentity").stream().filter(d -> d.getBoolean("deliverycolumn"))
                .map(d -> new SimpleDateFormat("yyyy-MM-dd").format(d.getDate("targetdate"))).collect(Collectors.toList());
        assertEquals(texts(weeks(DayOfWeek.MONDAY, -5, 5)), receive);
        assertFalse(view.isVisible("receive1"));

        view = TestData.bill("mds_forecastplandata", null);
        pick(view, "fcvrnnum", version("0", "3", "Mend", 3).getPkValue());
        List<LocalDate> monthEnds = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Moving to day 1 before adding months keeps each step in the intended month;
            // lastDayOfMonth then gives that month's end.
            monthEnds.add(TODAY.withDayOfMonth(1).plusMonths(i).with(TemporalAdjusters.lastDayOfMonth()));
        }
        assertEquals(texts(monthEnds), dateColumns(view));

        view = TestData.bill("mds_forecastplandata", null);
        pick(view, "fcvrnnum", version("0", "0", null, 3).getPkValue());
        // Daily cycle with 3 periods: today and the next two days.
        assertEquals(texts(List.of(TODAY, TODAY.plusDays(1), TODAY.plusDays(2))), dateColumns(view));

        // When a version already has a stored bill, picking it loads that bill instead of laying
        // out new dates.
        DynamicObject stored = bill(version("1", "1", "Mon", 2), weeks(DayOfWeek.MONDAY, 0, 2), material("M1"));
        view = TestData.bill("mds_mdsplandata", null);
        pick(view, "fcvrnnum", stored.getDynamicObject("fcvrnnum").getPkValue());
        assertEquals(stored.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals(texts(weeks(DayOfWeek.MONDAY, 0, 2)), dateColumns(view));
    }

    @Test
    void openShowsSortedDatesLevelsSummaryAndPastPeriods() {
        DynamicObject version = version("0", "1", "Mon", 4);
        DynamicObject m1 = material("M1");
        // bill stores the date rows reversed, yet the opened form must show them in date order.
        DynamicObject stored = bill(version, weeks(DayOfWeek.MONDAY, 0, 2), m1, material("M2"));
        LocalDate lastWeek = TODAY.with(DayOfWeek.MONDAY).minusWeeks(1);
        // History dated Wednesday of last week is shown in hisqty9, whose caption is last week's
        // Monday. The week before, hisqty8, stays zero. The summary of 15 is qty1 10 + qty2 5.
        TestData.save("mds_plandatahistory", "fcvrnnum", version, "material", m1, "prodorg", 1L, "targetdate", day(lastWeek.plusDays(2)), "qty", 7);
        FormView view = open("mds_forecastplandata", stored.getPkValue(), OperationStatus.VIEW);
        assertEquals(texts(weeks(DayOfWeek.MONDAY, 0, 2)), dateColumns(view));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(List.of("顶层", "产品线", new BigDecimal("15")), List.of(row.get("level0"), row.get("level1"), row.get("summary")));
        assertEquals(List.of(new BigDecimal("7"), BigDecimal.ZERO), List.of(row.get("hisqty9"), row.get("hisqty8")));
        assertEquals(lastWeek.toString(), ((QtyEdit) view.getControl("hisqty9")).getCaption().getLocaleValue());
        assertTrue(view.isVisible("hisqty9"));
        // In VIEW status, both the add-row and delete-column controls are hidden.
        assertFalse(view.isVisible("newentry") || view.isVisible("delcolumn"));

        // 同一线程打开另一张单据：物料与历史按该单据重新读取
        DynamicObject other = bill(version("0", "0", null, 2), List.of(TODAY), material("M3"));
        view = open("mds_forecastplandata", other.getPkValue(), OperationStatus.EDIT);
        assertEquals("顶层", view.getModel().getEntryRowEntity("entryentity", 0).get("level0"));
        // M3 has no history. Comparing the signum ignores BigDecimal scale, which equals would
        // not.
        assertEquals(0, view.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("hisqty9").signum());
        assertTrue(view.isVisible("newentry"));
    }

    @Test
    void aGridRebindShowsTheBillsOwnHistoryAfterAnotherBillOnTheThread() {
        DynamicObject version = version("0", "1", "Mon", 4);
        DynamicObject m1 = material("M1");
        DynamicObject stored = bill(version, weeks(DayOfWeek.MONDAY, 0, 2), m1);
        TestData.save("mds_plandatahistory", "fcvrnnum", version, "material", m1, "prodorg", 1L,
                "targetdate", day(TODAY.with(DayOfWeek.MONDAY).minusWeeks(1).plusDays(2)), "qty", 7);
        FormView view = open("mds_forecastplandata", stored.getPkValue(), OperationStatus.EDIT);
        // A second bill is opened on the same thread between opening the first view and rebinding
        // its grid.
        open("mds_forecastplandata", bill(version("0", "0", null, 2), List.of(TODAY), m1).getPkValue(), OperationStatus.EDIT);
        // A date a year ahead matches none of the first bill's columns. Deleting it only makes the
        // first view rebind its grid, which must still show that bill's own history of 7.
        calendar(view, "delcolumn", TODAY.plusYears(1), TODAY.plusYears(1));
        assertEquals(new BigDecimal("7"), view.getModel().getEntryRowEntity("entryentity", 0).get("hisqty9"));
    }

    @Test
    void dpsBillMadeOnTheFormReopensWithItsLevelsAndEmptyOnceCleared() {
        DynamicObject version = version("2", "0", null, 2);
        FormView view = TestData.bill("mds_dpsplandata", null);
        pick(view, "fcvrnnum", version.getPkValue());
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("material", material("M1").getPkValue(), 0);
        view.getModel().setValue("prodorg", TestData.save("bos_org", "number", "O1").getPkValue(), 0);
        view.getModel().setValue("qty1", 4, 0);
        // The bill is made wholly on the form. Reopened in VIEW, its row shows the levels of M1's
        // groups and a summary of 4, from qty1 alone.
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject row = open("mds_dpsplandata", pk, OperationStatus.VIEW).getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(List.of("顶层", "产品线", new BigDecimal("4")), List.of(row.get("level0"), row.get("level1"), row.get("summary")));

        // Parameters for ClearMdsPlanDataTask: runningtype "0" with predtime 0 and repeat false,
        // plus a list of version ids in fcvrnnum whose bills are to be cleared. Once the task is
        // dispatched, the reopened bill has no rows.
        Map<String, Object> params = new HashMap<>(Map.of("runningtype", "0", "predtime", 0, "repeat", false));
        params.put("fcvrnnum", new ArrayList<>(List.of(version.getPkValue())));
        JobClient.dispatch(MDSCreatePlanTask.jobInfo(ClearMdsPlanDataTask.class.getName(), "t", "t", params));
        assertEquals(0, open("mds_dpsplandata", pk, OperationStatus.VIEW).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void inputUserBillTakesTheParentsCurrentDates() {
        DynamicObject version = version("1", "0", null, 3);
        // Parent MDS bill with dates yesterday, today and tomorrow. The input-user child on the
        // same version has mdsid 0.
        DynamicObject parent = bill(version, List.of(TODAY.minusDays(1), TODAY, TODAY.plusDays(1)), material("M1"));
        DynamicObject child = TestData.save("mds_mdsplandatamulti", "fcvrnnum", version, "creator", 1L, "mdsid", 0L);
        FormView view = open("mds_mdsplandatamulti", child.getPkValue(), OperationStatus.EDIT);
        // Opening the child shows only today and tomorrow. It also trims the stored parent to two
        // date rows, and the parent's first row then reads qty1 as zero.
        assertEquals(texts(List.of(TODAY, TODAY.plusDays(1))), dateColumns(view));
        assertEquals(2, EntityStore.load("mds_mdsplandata", parent.getPkValue()).getDynamicObjectCollection("dateentity").size());
        assertEquals(BigDecimal.ZERO, EntityStore.load("mds_mdsplandata", parent.getPkValue()).getDynamicObjectCollection("entryentity")
                .get(0).get("qty1"));
    }

    @Test
    void inputUserCannotStartABillOfAPlannedOrEditedVersion() {
        DynamicObject planned = version("1", "0", null, 3);
        bill(planned, List.of(TODAY), material("M1"));
        FormView view = TestData.bill("mds_mdsplandatamulti", null);
        // The version already has an MDS bill, so picking it is refused and the version field is
        // left empty.
        pick(view, "fcvrnnum", planned.getPkValue());
        assertEquals("该版本已存在需求计划，无法进行新增操作。", view.getMessages().get(1)); // after the look-up's licence refusal
        assertNull(view.getModel().getValue("fcvrnnum"));

        DynamicObject edited = version("1", "1", "Mon", 2);
        DynamicObject mine = TestData.save("mds_mdsplandatamulti", "fcvrnnum", edited, "creator", 1L, "mdsid", 0L);
        // Takes the modify lock on user 1's bill as user 2, then switches back to user 1, so the
        // next pick is refused with a message naming user 2 as the editor.
        RequestContext.set(new RequestContext("2", 1L));
        kd.bos.form.operate.MutexHelper.require("mds_mdsplandatamulti", mine.getPkValue(), "modify", true, new StringBuilder());
        RequestContext.set(new RequestContext("1", 1L));
        view = TestData.bill("mds_mdsplandatamulti", null);
        pick(view, "fcvrnnum", edited.getPkValue());
        assertEquals("录入人 李四 正在PC端编辑该记录，请稍后再试或联系系统管理员。", view.getMessages().get(1));
        assertNull(view.getModel().getValue("fcvrnnum"));
        // Releases the lock, so the next pick on the same version succeeds.
        kd.bos.form.operate.MutexHelper.release("mds_mdsplandatamulti", mine.getPkValue().toString(), "modify");

        view = TestData.bill("mds_mdsplandatamulti", null);
        pick(view, "fcvrnnum", edited.getPkValue());
        // With the lock free, picking the version loads user 1's existing bill instead of starting
        // a new one.
        assertEquals(mine.getPkValue(), view.getModel().getDataEntity().getPkValue());
    }

    @Test
    void fieldRulesFillTheRowAndItsSummary() {
        DynamicObject m1 = material("M1");
        FormView view = TestData.bill("mds_mdsplandata", null);
        pick(view, "fcvrnnum", version("1", "0", null, 3).getPkValue());
        view.getModel().createNewEntryRow("entryentity");
        // A planscope set before the material is cleared when the material changes. One set
        // afterwards is cleared again when prodorg changes.
        view.getModel().setValue("planscope", TestData.save("mds_planscope", "number", "S0").getPkValue(), 0);
        view.getModel().setValue("material", m1.getPkValue(), 0);
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(m1.getDynamicObject("baseunit").getPkValue(), row.getDynamicObject("baseunit").getPkValue());
        assertEquals(List.of("顶层", "产品线"), List.of(row.get("level0"), row.get("level1")));
        assertNull(row.get("planscope"));
        view.getModel().setValue("planscope", TestData.save("mds_planscope", "number", "S1").getPkValue(), 0);
        view.getModel().setValue("prodorg", TestData.save("bos_org", "number", "O2").getPkValue(), 0);
        assertNull(row.get("planscope"));
        view.getModel().setValue("qty1", 4, 0);
        view.getModel().setValue("qty3", 6, 0);
        // qty1 4 + qty3 6 gives a summary of 10; qty2 is not set.
        assertEquals(new BigDecimal("10"), row.get("summary"));
        view.getModel().setValue("remark", "加急", 0);
        // Editing a row field stamps the row's modifier as user 1 and fills the header's editdate.
        assertEquals(1L, row.getDynamicObject("entrymodifier").getPkValue());
        assertTrue(view.getModel().getValue("editdate") != null);
    }

    @Test
    void lookUpsOfferTheRowMaterialsConfigsAndScopes() {
        // Config C1 belongs to M1 and C2 to M2. Scope S1 of the org lists M1, and S2 of the same
        // org lists nothing. With no prodorg the scope look-up offers nothing; once the org is
        // set, the look-ups offer only C1 and S1.
        DynamicObject m1 = material("M1");
        DynamicObject config = TestData.save("bd_configuredcode", "number", "C1", "material", m1);
        TestData.save("bd_configuredcode", "number", "C2", "material", material("M2"));
        DynamicObject org = TestData.save("bos_org", "number", "O1");
        DynamicObject scope = TestData.save("mds_planscope", "number", "S1", "org", org);
        scope.getDynamicObjectCollection("entryentity").addNew().set("material", m1);
        EntityStore.save(scope);
        TestData.save("mds_planscope", "number", "S2", "org", org);
        FormView view = TestData.bill("mds_dpsplandata", null);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("material", m1.getPkValue(), 0);
        assertEquals(List.of(), f7(view, "planscope"));
        view.getModel().setValue("prodorg", org.getPkValue(), 0);
        assertEquals(List.of(config.getPkValue()), f7(view, "configid"));
        assertEquals(List.of(scope.getPkValue()), f7(view, "planscope"));
    }

    /**
     * Clicks the field's look-up and returns the primary keys the F7 list offers, without
     * selecting any of them.
     */
    static List<Object> f7(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).click();
        return TestData.shownList(view).getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Opens the calendar dialog through op, sets the start and end dates (null leaves them empty),
     * and clicks ok. The dialog is returned so that its messages and closed state can be checked.
     */
    static FormView calendar(FormView bill, String op, LocalDate start, LocalDate end) {
        bill.invokeOperation(op);
        FormView calendar = bill.getLastShownForm();
        calendar.getModel().setValue("starttime", start == null ? null : day(start));
        calendar.getModel().setValue("endtime", end == null ? null : day(end));
        ((Toolbar) calendar.getControl("toolbarap")).itemClick("ok", null);
        return calendar;
    }

    @Test
    void calendarAddsTheCycleDatesOfARangeAndDeletesColumns() {
        DynamicObject stored = bill(version("0", "1", "Wed", 1), weeks(DayOfWeek.WEDNESDAY, 0, 1), material("M1"));
        FormView view = open("mds_forecastplandata", stored.getPkValue(), OperationStatus.EDIT);
        // With no range entered, the dialog posts a message and stays open.
        FormView cal = calendar(view, "addcolumn", null, null);
        assertEquals("请选择时间范围.", cal.getMessages().get(0));
        assertFalse(cal.isClosed());
        LocalDate thisWeek = weeks(DayOfWeek.WEDNESDAY, 0, 1).get(0);
        // The range runs from the Tuesday before this Wednesday to 15 days later. It holds this
        // Wednesday and the two after it, so the two new Wednesdays join the existing one.
        calendar(view, "addcolumn", thisWeek.minusDays(1), thisWeek.plusDays(15));
        assertEquals(texts(weeks(DayOfWeek.WEDNESDAY, 0, 3)), dateColumns(view));

        // Deleting this week's Wednesday leaves weeks 1 and 2. The row's qty1 becomes zero and its
        // summary 5.
        calendar(view, "delcolumn", thisWeek, thisWeek);
        assertEquals(texts(weeks(DayOfWeek.WEDNESDAY, 1, 2)), dateColumns(view));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(List.of(BigDecimal.ZERO, new BigDecimal("5")), List.of(row.get("qty1"), row.get("summary")));

        view = TestData.bill("mds_forecastplandata", null);
        // Daily version with 30 columns. Adding the 150 days from today+30 to today+179 would give
        // 180 columns, 30 over the 150-column limit, so the message asks to drop 30 days.
        pick(view, "fcvrnnum", version("0", "0", null, 30).getPkValue());
        cal = calendar(view, "addcolumn", TODAY.plusDays(30), TODAY.plusDays(179));
        assertEquals("时间列超长，请减少30天.", cal.getMessages().get(0));
    }

    @Test
    void moreDatesThanQuantityColumnsFillOnlyTheFreeOnes() {
        FormView view = TestData.bill("mds_forecastplandata", null);
        // 170 daily periods still give only 150 date columns, and no date row is assigned a
        // history field.
        pick(view, "fcvrnnum", version("0", "0", null, 170).getPkValue());
        assertEquals(150, dateColumns(view).size());
        assertEquals(0, view.getModel().getEntryEntity("dateentity").stream().filter(d -> d.getString("fieldkey").startsWith("his")).count());
        view = TestData.bill("mds_mdsplandatamulti", null);
        pick(view, "fcvrnnum", version("1", "0", null, 170).getPkValue());
        assertEquals(150, dateColumns(view).size());
    }

    /**
     * The most recent message posted on the view.
     */
    static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void saveChecksTheVersionOrgAndPermissionAndFillsDefaults() {
        // The org with id 1 has a default scope, and M1 a default config, so a successful save can
        // fill both into the row.
        DynamicObject org = TestData.save("bos_org", "id", 1L, "number", "ORG1");
        DynamicObject scope = TestData.save("mds_planscope", "org", org, "isdefault", true);
        DynamicObject m1 = material("M1");
        DynamicObject config = TestData.save("bd_configuredcode", "material", m1, "isdefault", true);
        FormView view = TestData.bill("mds_mdsplandata", null);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("material", m1.getPkValue(), 0);
        assertFalse(view.invokeOperation("save").isSuccess());
        // Save checks the version first.
        assertEquals("“版本号”为空，请给其赋值。", last(view));
        view.getModel().setValue("fcvrnnum", version("1", "0", null, 1).getPkValue());
        assertFalse(view.invokeOperation("save").isSuccess());
        // A version without a defaultorg leaves the row's supply org empty, and save fails on
        // that.
        assertEquals("需求明细中存在“供应组织”为空，请给其赋值。", last(view));

        DynamicObject withOrg = version("1", "1", "Mon", 1);
        withOrg.set("defaultorg", org);
        EntityStore.save(withOrg);
        // This version's defaultorg fills the row's org, so save reaches the permission check on
        // ORG1.
        view.getModel().setValue("fcvrnnum", withOrg.getPkValue());
        PermissionServiceHelper.revoke(1L, 1L, "mds_mdsplandata", "47150e89000000ac");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("在组织编码='ORG1'时，无该单据的操作权限，请切换到有权限的组织进行操作。", last(view));
        // With the permission restored, save succeeds and fills the row's org, default scope and
        // default config.
        PermissionServiceHelper.clearRevoked();
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject row = EntityStore.load("mds_plandata", view.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of(org.getPkValue(), scope.getPkValue(), config.getPkValue()),
                List.of(row.getDynamicObject("prodorg").getPkValue(), row.getDynamicObject("planscope").getPkValue(),
                        row.getDynamicObject("configid").getPkValue()));

        FormView multi = TestData.bill("mds_mdsplandatamulti", null);
        multi.getModel().setValue("fcvrnnum", version("1", "0", null, 1).getPkValue());
        multi.getModel().createNewEntryRow("entryentity");
        // The input-user bill is also refused while a row lacks a supply org.
        assertFalse(multi.invokeOperation("save").isSuccess());
        assertEquals("需求明细中存在“供应组织”为空，请给其赋值。", last(multi));
        // Marked as submitted ("B"), the input-user bill's adminupdate is refused with the
        // submitted message.
        multi.getModel().setValue("billstatus", "B");
        assertFalse(multi.invokeOperation("adminupdate").isSuccess());
        assertEquals("已提交不能进行修改操作。", last(multi));
    }

    @Test
    void submitSavesFirstAndModifyTurnsAnAuditedBillBackToDraft() {
        DynamicObject version = version("1", "0", null, 2);
        DynamicObject forecast = TestData.save("mds_data", "fcvrnnum", version, "billstatus", "C");
        DynamicObject stored = bill(version, List.of(TODAY), material("M1"));
        FormView view = open("mds_mdsplandata", stored.getPkValue(), OperationStatus.EDIT);
        // The modify button is hidden while the draft bill is open in EDIT.
        assertFalse(view.isVisible("bar_modify"));
        view.getModel().setValue("qty1", 3, 0);
        // Submit saves the edited qty1 of 3 before setting the status to "B".
        view.invokeOperation("submit");
        DynamicObject saved = EntityStore.load("mds_plandata", stored.getPkValue());
        assertEquals(List.of("B", new BigDecimal("3")), List.of(saved.get("billstatus"), saved.getDynamicObjectCollection("entryentity").get(0).get("qty1")));
        view.invokeOperation("modify");
        assertEquals("已提交不能进行修改操作。", last(view));

        // The bill is marked audited directly in the store, then reopened in VIEW, where the
        // modify button shows.
        saved.set("billstatus", "C");
        EntityStore.save(saved);
        view = open("mds_mdsplandata", stored.getPkValue(), OperationStatus.VIEW);
        assertTrue(view.isVisible("bar_modify"));
        view.invokeOperation("modify");
        // Modify returns both the plan bill and the mds_data bill of its version to draft "A", and
        // hides the button again.
        assertEquals("A", EntityStore.load("mds_plandata", stored.getPkValue()).get("billstatus"));
        assertEquals("A", EntityStore.load("mds_data", forecast.getPkValue()).get("billstatus"));
        assertFalse(view.isVisible("bar_modify"));
    }

    @Test
    void importChecksTheOrgPermissionAndFillsScopeAndConfig() {
        DynamicObject org = TestData.save("bos_org", "id", 1L, "number", "ORG1");
        DynamicObject scope = TestData.save("mds_planscope", "org", org, "isdefault", true);
        DynamicObject m1 = material("M1");
        // STD2 is the standard config of M2, so the import must choose STD, the standard config of
        // M1.
        TestData.save("bd_configuredcode", "number", "STD2", "material", material("M2"), "isstandard", true);
        DynamicObject standard = TestData.save("bd_configuredcode", "number", "STD", "material", m1, "isstandard", true);
        Map<String, Object> data = new HashMap<>();
        data.put("fcvrnnum", version("1", "0", null, 1).getPkValue());
        data.put("org", 1L);
        data.put("entryentity", List.of(Map.of("material", m1.getPkValue(), "prodorg", 1L)));
        // The import fills planscope with the org's default scope and configid with the material's
        // standard config.
        assertFalse(TestData.bill("mds_mdsplandata", null).importData(data).isCancel());
        DynamicObject row = EntityStore.loadAll("mds_plandata").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of(scope.getPkValue(), standard.getPkValue()),
                List.of(row.getDynamicObject("planscope").getPkValue(), row.getDynamicObject("configid").getPkValue()));

        PermissionServiceHelper.revoke(1L, 1L, "mds_mdsplandata", "47150e89000000ac");
        // After the revoke, the import is cancelled with the org permission message, and no second
        // bill is stored.
        kd.bos.entity.datamodel.events.ImportDataEventArgs refused = TestData.bill("mds_mdsplandata", null).importData(data);
        assertEquals(List.of("在组织编码='ORG1'时，无该单据的操作权限，请切换到有权限的组织进行操作。"), refused.getCancelMessages());
        assertEquals(1, EntityStore.loadAll("mds_plandata").size());
    }
}
