// Stand-in for the Kingdee Cosmic platform: the column names of a data set.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> fields;

    public RowMeta(List<String> fields) {
        this.fields = fields;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getFieldName(int index) {
        return fields.get(index);
    }

    /** The index of a column, ignoring case; -1 when absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public List<String> getFields() {
        return fields;
    }
}
