// Stand-in for the Kingdee Cosmic platform: turns a filter condition on an entity into a QFilter and a readable text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String filterString;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(type, condition, false);
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreUnknown) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** Joins the rows left to right by their logic ("and" / "or"); an empty condition gives no filter. */
    public void buildFilter(boolean ignoreDisabled) {
        qFilter = null;
        List<String> texts = new ArrayList<>();
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            String cp = row.getCompareType();
            QFilter f = new QFilter(row.getFieldName(), cp, "in".equals(cp) || "not in".equals(cp) ? values
                    : values.isEmpty() ? null : values.get(0));
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            String text = caption(row.getFieldName()) + " " + cp + " " + String.join(",", values.stream().map(String::valueOf).toArray(String[]::new));
            if (qFilter == null) {
                qFilter = f;
            } else {
                texts.add(or ? "或者" : "并且");
                if (or) {
                    qFilter.or(f);
                } else {
                    qFilter.and(f);
                }
            }
            texts.add(text);
        }
        filterString = String.join(" ", texts);
    }

    private String caption(String field) {
        IDataEntityProperty p = type == null ? null : type.findProperty(field.split("\\.")[0]);
        return p == null ? field : p.getDisplayName().getLocaleValue() + field.substring(field.split("\\.")[0].length());
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilterString() {
        return filterString;
    }
}
