/*
 * Checks two list plugins. The plan data history list applies id filters, including a
 * "his#"-prefixed value on field "1", and the clear log list sorts by start date with the newest
 * first.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class PlanDataListsTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void historyListTurnsIdFiltersIntoLongs() {
        DynamicObject first = TestData.save("mds_plandatahistory", "qty", 1);
        DynamicObject second = TestData.save("mds_plandatahistory", "qty", 2);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_plandatahistory");
        // A filter on field "1" whose value is "his#" followed by a pk narrows the list to that
        // single row.
        parameter.getListFilterParameter().setFilter(new QFilter("1", "=", "his#" + second.getPkValue()));
        assertEquals(List.of(second.getPkValue()), TestData.ids(TestData.list(parameter)));

        parameter = new ListShowParameter();
        parameter.setBillFormId("mds_plandatahistory");
        // An id given as a string still matches the saved row.
        parameter.getListFilterParameter().setFilter(new QFilter("id", "=", first.getPkValue().toString()));
        assertEquals(List.of(first.getPkValue()), TestData.ids(TestData.list(parameter)));
    }

    @Test
    void clearLogListShowsNewestFirst() {
        // Rows are saved out of date order (1000, 3000, 2000 ms), so the list must sort them; it
        // returns 3000, 2000, 1000.
        DynamicObject old = TestData.save("mds_clearsetlog", "startdate", new Date(1000));
        DynamicObject latest = TestData.save("mds_clearsetlog", "startdate", new Date(3000));
        DynamicObject middle = TestData.save("mds_clearsetlog", "startdate", new Date(2000));
        assertEquals(List.of(latest.getPkValue(), middle.getPkValue(), old.getPkValue()), TestData.ids(TestData.list("mds_clearsetlog")));
    }
}
