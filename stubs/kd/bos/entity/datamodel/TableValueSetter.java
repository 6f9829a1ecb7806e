// Stand-in for the Kingdee Cosmic platform: the fields and rows for creating entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    /** Adds a column; a field already known adds nothing. */
    public void addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public void set(String field, Object value, int row) {
        addField(field);
        while (rows.size() <= row) {
            rows.add(new ArrayList<>());
        }
        List<Object> r = rows.get(row);
        int col = fields.indexOf(field);
        while (r.size() <= col) {
            r.add(null);
        }
        r.set(col, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(int row, String field) {
        List<Object> r = rows.get(row);
        int col = fields.indexOf(field);
        return col < r.size() ? r.get(col) : null;
    }
}
