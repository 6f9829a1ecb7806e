// Stand-in for the Kingdee Cosmic platform: the grid of an entry: selection, must-input columns and hyperlink cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageIndex = 1;

    public AbstractFormDataModel getModel() {
        return (AbstractFormDataModel) getView().getModel();
    }

    public void setMustInput(String fieldKey, boolean must) {
        mustInput.put(fieldKey, must);
    }

    public boolean isMustInput(String fieldKey) {
        return Boolean.TRUE.equals(mustInput.get(fieldKey));
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows; the focus row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The user clicks a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkClickListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user ticks rows: they join the selection, and each click fires entryRowClick. */
    public void clickRows(int... rows) {
        for (int row : rows) {
            int[] selected = java.util.Arrays.copyOf(selectRows, selectRows.length + 1);
            selected[selectRows.length] = row;
            selectRows(selected, row);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(new RowClickEvent(this, row));
            }
        }
    }

    /** Clears the selection. */
    public void clearEntryState() {
        selectRows = new int[0];
    }
    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The grid binds its rows again (the view's updateView of the entry). */
    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }
}
