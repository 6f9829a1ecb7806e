// Stand-in for the Kingdee Cosmic platform: an inner join of two data sets on one column each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    /** The columns of the result, named from either side (the left side first). */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<String> names = fields == null ? new ArrayList<>(lm.getFields()) : Arrays.asList(fields);
        if (fields == null) {
            rm.getFields().stream().filter(f -> lm.getFieldIndex(f) < 0).forEach(names::add);
        }
        List<Object[]> rows = new ArrayList<>();
        int li = lm.getFieldIndex(leftField);
        int ri = rm.getFieldIndex(rightField);
        for (Object[] l : left.rows()) {
            for (Object[] r : right.rows()) {
                if (l[li] != null && Objects.equals(String.valueOf(l[li]), String.valueOf(r[ri]))) {
                    Object[] row = new Object[names.size()];
                    for (int i = 0; i < row.length; i++) {
                        int at = lm.getFieldIndex(names.get(i));
                        row[i] = at >= 0 ? l[at] : r[rm.getFieldIndex(names.get(i))];
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(new RowMeta(new ArrayList<>(names)), rows);
    }
}
