// Stand-in for the Kingdee Cosmic platform: a data set held in memory, read once by its cursor; copy() reads it again.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern COMPARISON = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|<>|!=|==|=|>|<)\\s*(\\S+)\\s*");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    List<Object[]> rows() {
        return rows;
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Keeps the rows that meet a comparison of a column with another column or a literal, such as "a > b". */
    public DataSet where(String expression) {
        // Only a single comparison is understood here and anything else throws, while the
        // platform's data set accepts fuller expressions.
        Matcher m = COMPARISON.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported expression " + expression);
        }
        int left = meta.getFieldIndex(m.group(1));
        int right = meta.getFieldIndex(m.group(3));
        String literal = m.group(3).replaceAll("^'|'$", "");
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            Object b = right >= 0 ? row[right] : literal;
            if (row[left] != null && b != null && holds(compare(row[left], b), m.group(2))) {
                kept.add(row);
            }
        }
        return new DataSet(meta, kept);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static boolean holds(int c, String op) {
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case "<>":
            case "!=":
                return c != 0;
            default:
                return c == 0;
        }
    }
}
