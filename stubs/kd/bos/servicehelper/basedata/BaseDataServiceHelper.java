// Stand-in for the Kingdee Cosmic platform: base data look-ups: a material's units are its base unit and the units of its bd_multimeasureunit rows.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String type, boolean includeBaseUnit) {
        List<Long> units = new ArrayList<>();
        if (includeBaseUnit && baseUnitId != 0) {
            units.add(baseUnitId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                new QFilter[] {new QFilter("materialid", "=", materialId)})) {
            if (!units.contains(row.getLong("measureunitid"))) {
                units.add(row.getLong("measureunitid"));
            }
        }
        return units;
    }
}
